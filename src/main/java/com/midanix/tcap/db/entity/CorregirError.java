/*
 * Persists one exam-correction outcome, with its message, in the corregir_error table. The
 * constructor copies a FalloCorreccion's nested ExResultado, ExExamen, ExTest, ExDni and ExNombre
 * objects into flat columns, and getExResultado rebuilds a similar tree from those columns. An
 * optional image row hangs off the record through addImagen and removeImagen. Each row must belong
 * to an Examen, and identity in equals and hashCode rests only on the generated id.
 */
package com.midanix.tcap.db.entity;

import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.image.CorregirErrorImagen;
import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.gui.tools.FalloCorreccion;
import com.midanix.tcap.gui.tools.exam.ExDni;
import com.midanix.tcap.gui.tools.exam.ExExamen;
import com.midanix.tcap.gui.tools.exam.ExNombre;
import com.midanix.tcap.gui.tools.exam.ExResultado;
import com.midanix.tcap.gui.tools.exam.ExTest;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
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
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.hibernate.envers.NotAudited;

/**
 * The check mirrors the true_false mapping of the flag columns, which store 'T' or 'F', and limits
 * tipo_identificacion to the listed one-letter codes or the empty string. Hibernate's DIRTY
 * optimistic locking relies on the dynamic update below, so updates write only the changed columns
 * and compare their old values instead of a version column.
 */
@Check(constraints = "es_asignar IN ('T', 'F')" + " AND es_corregir IN ('T', 'F')" + " AND es_ctotal IN ('T', 'F')"
        + " AND es_dni_modificado IN ('T', 'F')" + " AND es_dni_ok IN ('T', 'F')" + " AND es_examen_ok IN ('T', 'F')"
        + " AND es_multitest IN ('T', 'F')" + " AND es_nombre_modificado IN ('T', 'F')"
        + " AND es_nombre_ok IN ('T', 'F')" + " AND es_test_ok IN ('T', 'F')"
        + " AND tipo_identificacion IN ('', 'D', 'N', 'B', 'A', 'M', 'I', 'B', 'O')")
@org.hibernate.annotations.Table(appliesTo = "corregir_error", comment = "Errores de la corrección de un examen")
@Entity
@Table(name = "corregir_error")
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@DynamicUpdate
@DynamicInsert
@Data
@FieldDefaults(level = AccessLevel.PRIVATE)
@Builder
@NoArgsConstructor(access = AccessLevel.PUBLIC)
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@ToString
public class CorregirError implements Serializable, Cloneable {

	private static final long serialVersionUID = -2924244371703774580L;

	/**
	 * An allocationSize of 1 means each insert takes its own sequence value. The column default
	 * draws from the same sequence for rows inserted outside Hibernate. With no setter, only the
	 * persistence provider assigns the id.
	 */
	@Id
	@SequenceGenerator(name = "corregirErrorSequence", sequenceName = "coe_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "corregirErrorSequence")
	@Column(updatable = false, nullable = false)
	@ColumnDefault("(next value for coe_sequence)")
	@Setter(AccessLevel.NONE)
	Long id;
	@Column(name = "dni", length = 20)
	@Size(max = 20)
	String dni;
	@Column(name = "nombre", length = 30)
	@Size(max = 30)
	String nombre;
	@Column(name = "apellidos", length = 60)
	@Size(max = 60)
	String apellidos;
	@Column(name = "fichero", length = 512)
	@Size(max = 512)
	String fichero;
	@Column(name = "mensaje", length = 512)
	@Size(max = 512)
	String mensaje;
	/**
	 * A precision of 9 with a scale of 6 leaves three integer digits, which matches the validated
	 * range of -100 to 100.
	 */
	@Column(name = "nota", precision = 9, scale = 6, nullable = false)
	@ColumnDefault("0.000000")
	@DecimalMax("100.000000")
	@DecimalMin("-100.000000")
	@Digits(integer = 3, fraction = 6)
	@NotNull
	@Builder.Default
	BigDecimal nota = BigDecimal.ZERO;
	@Column(name = "preguntas", precision = 3, nullable = false)
	@ColumnDefault("0")
	@Digits(integer = 3, fraction = 0)
	@Max(999)
	@Min(0)
	@NotNull
	@Builder.Default
	Integer preguntas = 0;
	@Column(name = "respuestas", precision = 3, nullable = false)
	@ColumnDefault("0")
	@Digits(integer = 3, fraction = 0)
	@Max(999)
	@Min(0)
	@NotNull
	@Builder.Default
	Integer respuestas = 0;
	/**
	 * Unlike the other counters, this one may be null in the database.
	 */
	@Column(name = "tipo", precision = 3)
	@ColumnDefault("0")
	@Digits(integer = 3, fraction = 0)
	@Max(999)
	@Min(0)
	@Builder.Default
	Integer tipo = 0;
	@Column(name = "total_aciertos", precision = 3, nullable = false)
	@ColumnDefault("0")
	@Digits(integer = 3, fraction = 0)
	@Max(999)
	@Min(0)
	@NotNull
	@Builder.Default
	Integer totalAciertos = 0;
	@Column(name = "total_blancos", precision = 3, nullable = false)
	@ColumnDefault("0")
	@Digits(integer = 3, fraction = 0)
	@Max(999)
	@Min(0)
	@NotNull
	@Builder.Default
	Integer totalBlancos = 0;
	@Column(name = "total_fallos", precision = 3, nullable = false)
	@ColumnDefault("0")
	@Digits(integer = 3, fraction = 0)
	@Max(999)
	@Min(0)
	@NotNull
	@Builder.Default
	Integer totalFallos = 0;
	/**
	 * The score grid is kept as a large object, not spread over rows.
	 */
	@Column(name = "test")
	@Lob
	int[][] test;
	/**
	 * Every flag below defaults to false when a builder leaves it unset, and to 'F' for rows
	 * inserted without it.
	 */
	@Column(name = "es_asignar", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean asignar = false;
	@Column(name = "es_corregir", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean corregir = false;
	@Column(name = "es_ctotal", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean ctotal = false;
	@Column(name = "es_dni_modificado", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean dniModificado = false;
	@Column(name = "es_dni_ok", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean dniOk = false;
	@Column(name = "es_examen_ok", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean examenOk = false;
	@Column(name = "es_multitest", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean multiTest = false;
	@Column(name = "es_nombre_modificado", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean nombreModificado = false;
	@Column(name = "es_nombre_ok", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean nombreOk = false;
	@Column(name = "es_test_ok", length = 1, nullable = false)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	boolean testOk = false;
	@Column(name = "tipo_identificacion", length = 1, nullable = false)
	@ColumnDefault("''")
	@NotNull
	@Type(type = "com.midanix.base.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoIdentificacion") })
	@Builder.Default
	TipoIdentificacion identificacion = TipoIdentificacion.NINGUNA;
	/**
	 * The image row owns the foreign key. Cascading and orphan removal make saving this record
	 * save the image, and make clearing it delete the image row at flush. It is left out of
	 * toString so that printing does not trigger lazy loading.
	 */
	@OneToOne(mappedBy = "corregirError", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@NotAudited
	@ToString.Exclude
	CorregirErrorImagen imagen;
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false, foreignKey = @ForeignKey(name = "coe_fk_examen"))
	@NotNull
	@NotAudited
	@NonNull
	@ToString.Exclude
	Examen examen;

	/**
	 * Every nested object of the result tree is dereferenced, so a missing examen, test, dni or
	 * nombre throws NullPointerException. The flags, counts and note are copied before the
	 * identity data.
	 */
	public CorregirError(final FalloCorreccion fallo) {
		setMensaje(fallo.getMensaje());
		final ExResultado res = fallo.getResultado();
		setCorregir(res.isCorregir());
		setCtotal(res.isCtotal());
		setDniModificado(res.isDniModificado());
		setMultiTest(res.isMultiTest());
		setNombreModificado(res.isNombreModificado());
		setFichero(res.getFileName());
		setNota(res.getNota());
		setTotalAciertos(res.getTotalAciertos());
		setTotalFallos(res.getTotalFallos());
		setTotalBlancos(res.getTotalBlancos());
		final ExExamen exa = res.getExamen();
		setExamenOk(exa.isOk());
		setTipo(exa.getTipo());
		final ExTest test = exa.getTest();
		setTestOk(test.isOk());
		// The long counts are narrowed to int. Validation then limits them to 0–999.
		setPreguntas(Long.valueOf(test.getPreguntas()).intValue());
		setRespuestas(Long.valueOf(test.getRespuestas()).intValue());
		setTest(test.getTest());
		final ExDni dni = exa.getDni();
		// The DNI is stored only when it is present and no longer than the limit read for the dni
		// field. Otherwise dni stays null and dniOk stays false, even if the scanned value was
		// judged valid.
		if (dni.getDni() != null && dni.getDni().length() <= MiscComponent.getTextLength(CorregirError.class, "dni")) {
			setDniOk(dni.isOk());
			setDni(dni.getDni());
		}
		final ExNombre nombre = exa.getNombre();
		setNombreOk(nombre.isOk());
		setNombre(nombre.getNombre());
		setApellidos(nombre.getApellidos());
		// An image is attached only when the result carries one. addImagen sets both sides of the
		// link.
		if (res.getImagen() != null) {
			addImagen(new CorregirErrorImagen(res.getImagen()));
		}
	}

	public CorregirError(final String mensaje, final String fichero) {
		setMensaje(mensaje);
		setNota(BigDecimal.ZERO);
		setPreguntas(0);
		setRespuestas(0);
		setTotalAciertos(0);
		setTotalBlancos(0);
		setTotalFallos(0);
		setFichero(fichero);
	}

	/**
	 * Returns null when the record is not marked for correction and has no file name. A record
	 * built from the message-only constructor with a null file is one example. The message,
	 * identification type and image are not copied back.
	 */
	public ExResultado getExResultado() {
		if (corregir == false && fichero == null) {
			return null;
		} else {
			final ExResultado resultado = new ExResultado();
			resultado.setCorregir(corregir);
			resultado.setCtotal(ctotal);
			resultado.setDniModificado(dniModificado);
			resultado.setMultiTest(multiTest);
			resultado.setNombreModificado(nombreModificado);
			resultado.setFileName(fichero);
			resultado.setNota(nota);
			resultado.setTotalAciertos(totalAciertos);
			resultado.setTotalFallos(totalFallos);
			resultado.setTotalBlancos(totalBlancos);
			final ExExamen exa = new ExExamen();
			exa.setOk(examenOk);
			exa.setTipo(tipo);
			resultado.setExamen(exa);
			final ExTest test = new ExTest();
			test.setOk(testOk);
			// The stored int counts are widened back to the long type the result model uses.
			test.setPreguntas(Integer.valueOf(preguntas).longValue());
			test.setRespuestas(Integer.valueOf(respuestas).longValue());
			// The same array instance is handed over, not a copy, so changes made through the
			// result also change this entity.
			test.setTest(this.test);
			exa.setTest(test);
			final ExDni dni = new ExDni();
			dni.setOk(dniOk);
			dni.setDni(this.dni);
			exa.setDni(dni);
			final ExNombre nombre = new ExNombre();
			nombre.setOk(nombreOk);
			nombre.setNombre(this.nombre);
			nombre.setApellidos(apellidos);
			exa.setNombre(nombre);
			return resultado;
		}
	}

	/**
	 * The image side holds the foreign key, so it must point back here for the link to be saved. A
	 * null argument throws when the back-reference is set.
	 */
	public void addImagen(final CorregirErrorImagen ci) {
		imagen = ci;
		ci.setCorregirError(this);
	}

	/**
	 * Clearing this side lets orphan removal delete the former image at flush. The back-reference
	 * is cleared only when an image is passed in.
	 */
	public void removeImagen(final CorregirErrorImagen ci) {
		imagen = null;
		if (ci != null) {
			ci.setCorregirError(null);
		}
	}

	/**
	 * Unsaved entities all hash to 31. A saved one hashes to its id times 12345, truncated to int:
	 * for example, id 2 gives 24690. The hash changes once an id is assigned, so an unsaved
	 * instance put in a hash set must be re-added after persisting.
	 */
	@Override
	public int hashCode() {
		int hash = 31;
		if (id != null) {
			hash = (int) (id * 12345L);
		}
		return hash;
	}

	/**
	 * Two distinct instances are equal only if both have the same non-null id. Unsaved copies with
	 * identical content therefore differ, and an object is still equal to itself through the
	 * identity check.
	 */
	@Override
	public boolean equals(final Object obj) {
		boolean equal = true;
		if (this == obj) {
			equal = true;
		} else if (obj == null || getClass() != obj.getClass()) {
			equal = false;
		} else {
			final CorregirError other = (CorregirError) obj;
			if (id != null && id.equals(other.getId())) {
				equal = true;
			} else {
				equal = false;
			}
		}
		return equal;
	}
}
