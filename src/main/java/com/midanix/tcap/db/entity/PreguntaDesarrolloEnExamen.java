/*
 * JPA entity for one open-ended (desarrollo) question as it appeared in an exam, mapped to table
 * pre_desarrollo_en_examen and linked to its Examen and optionally to a Pregunta. Its grading
 * criteria and optional image belong to this entity through the paired add/remove helpers, which
 * set both sides of each relation. Equality rests on the database id, while sorting uses the
 * transient comparable string, which callers must set before putting instances in sorted
 * collections.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;
import com.midanix.tcap.db.entity.image.PreguntaDesarrolloEnExamenImagen;
import com.midanix.tcap.db.type.TipoPregunta;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.DecimalMax;
import javax.validation.constraints.DecimalMin;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

@Entity
@DynamicInsert
@DynamicUpdate
@Table(
	name = "pre_desarrollo_en_examen",
	indexes = {
		@Index(name = "pdx_idx_examen", columnList = "examen_id"),
		@Index(name = "pdx_idx_pregunta", columnList = "pregunta_id")
	}
)
@org.hibernate.annotations.Table(
		appliesTo = "pre_desarrollo_en_examen", 
		comment = "Preguntas de desarrollo que han aparecido en exámenes"
)
@Check(constraints = "es_basica IN ('T', 'F') AND es_latex IN ('T', 'F') AND tipo IN ('', 'D')")
@OptimisticLocking(type = OptimisticLockType.DIRTY) 
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(of = {
		"id",
		"cuestion",
		"observaciones",
		"orden",
		"valor",
		"basica",
		"latex",
		"tipo",
		"comparable"
})
public class PreguntaDesarrolloEnExamen implements Serializable, Cloneable, Comparable<PreguntaDesarrolloEnExamen> {
	private static final long serialVersionUID = -370748550684714819L;	
		
	// Ids come from pdx_sequence one value per insert (allocationSize 1); there is no setter, so
	// only the persistence provider assigns it.
	@Id
	@Column(updatable = false, nullable = false)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "preDesarrolloEnExamenSequence")
    @SequenceGenerator(name = "preDesarrolloEnExamenSequence", sequenceName = "pdx_sequence", allocationSize = 1)
    @ColumnDefault("(next value for pdx_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;
	
	@Column(name = "cuestion", nullable = false, length = 5000)
	@NotNull
	@Size(max = 5000)
	private String cuestion;
	
	@Column(name = "observaciones", length = 512)
	@Size(max = 512)
	private String observaciones;
	
	// Allowed range is 1 to 99999999, matching the 8-digit column; the builder also defaults to 1
	// through @Builder.Default.
	@Column(name = "orden", nullable = false, precision = 8)
	@Digits(integer = 8, fraction = 0)
	@NotNull
	@Max(99999999)
	@Min(1)
	@Builder.Default
	@ColumnDefault("1")
	private Integer orden = 1;
	
	// Column holds 3 integer and 3 fraction digits, but validation narrows it to
	// -100.000..100.000; for example 12.5 is stored as 12.500.
	@Column(name = "valor", nullable = false, precision = 6, scale = 3)
	@Digits(integer = 3, fraction = 3)
	@DecimalMax(value = "100.000")
	@DecimalMin(value = "-100.000")
	@Builder.Default
	@ColumnDefault("0.000")
	private BigDecimal valor = BigDecimal.ZERO;
	
	// true_false stores the flag as 'T' or 'F', the two values the table check constraint accepts.
	@Column(name = "es_basica", nullable = false, length = 1)
	@NotNull
	@Builder.Default
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean basica = false;
	
	@Column(name = "es_latex", nullable = false, length = 1)
	@NotNull
	@Builder.Default
	@ColumnDefault("'F'")
	@Type(type = "true_false")
	private boolean latex = false;
	
	@Column(name = "tipo", nullable = false, length = 1)
	@Builder.Default
	@Type(type = "com.midanix.base.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoPregunta") 
	})
	@NotNull
	@ColumnDefault("'T'")
	private TipoPregunta tipo = TipoPregunta.DESARROLLO;
	
	// The TreeSet keeps criteria in COMPARATOR order and treats two criteria that compare as 0 as
	// one, so the second is not added; orphanRemoval deletes a criterion's row once it leaves this
	// set and the session flushes.
	@OneToMany(cascade = {CascadeType.PERSIST, CascadeType.MERGE}, orphanRemoval = true, mappedBy = "preguntaDesarrolloEnExamen")
	@Builder.Default
	@NotAudited
	private Set<CriterioEnExamen> criterios = new TreeSet<>(CriterioEnExamen.COMPARATOR);
	
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true, mappedBy = "preguntaDesarrolloEnExamen", fetch = FetchType.LAZY)
	@NotAudited
	private PreguntaDesarrolloEnExamenImagen imagen;

	@ManyToOne(fetch = FetchType.LAZY)
	@NotNull
	@JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, 
			foreignKey = @ForeignKey(name = "pdx_fk_examen"))
	@NotAudited
	private Examen examen;
	
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pregunta_id", referencedColumnName = "id", 
			foreignKey = @ForeignKey(name = "pdx_fk_pregunta"))
	@NotAudited
	private Pregunta pregunta;

	// Not persisted; it holds whatever sort key a caller sets and is null after loading.
	@Transient
	private String comparable;
	
	// The foreign key lives on CriterioEnExamen (mappedBy), so the back reference must be set or
	// the link would not be written.
	public void addCriterio(final CriterioEnExamen criterio){
		this.criterios.add(criterio);
		criterio.setPreguntaDesarrolloEnExamen(this);
	}
		
	public void removeCriterio(final CriterioEnExamen criterio){
		this.criterios.remove(criterio);
		criterio.setPreguntaDesarrolloEnExamen(null);
	}
	
    // Returns a fresh TreeSet copy in COMPARATOR order whatever Set implementation criterios
    // holds; changes to the copy do not reach the mapped collection.
    public Set<CriterioEnExamen> getCriteriosOrdenados() {
        if (criterios == null) {
            return null;
        }
        
        Set<CriterioEnExamen> aux = new TreeSet<>(CriterioEnExamen.COMPARATOR);
        aux.addAll(this.criterios);
        return aux;
    }
	
	// A null argument throws NullPointerException after imagen has already been set to null.
	public void addImagen(final PreguntaDesarrolloEnExamenImagen pdi) {
		this.imagen = pdi;
		pdi.setPreguntaDesarrolloEnExamen(this);
	}
	
	// The field is cleared whatever is passed; with orphanRemoval the previous image row is
	// deleted on flush.
	public void removeImagen(final PreguntaDesarrolloEnExamenImagen pdi) {
		this.imagen = null;
		if (pdi != null)
			pdi.setPreguntaDesarrolloEnExamen(null);
	}
	
	// Same hash for every instance of the class, so it does not change when the id is assigned
	@Override
	public int hashCode(){
		return getClass().hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
	           return true;
	    if ((o == null || getClass() != o.getClass()))
	            return false;
	    PreguntaDesarrolloEnExamen other = (PreguntaDesarrolloEnExamen) o;
	    // Two instances that both lack an id are equal only when they are the same object.
	    if (id != null)
            if (id.equals(other.getId()))
                return true;
       return false;
	}
	
	@Override
	public int compareTo(PreguntaDesarrolloEnExamen o) {
		// Ordering is delegated to MiscBase.compare on the transient key, so instances with equal
		// keys compare as 0.
		return MiscBase.compare(this.comparable, o.comparable);
	}
}
