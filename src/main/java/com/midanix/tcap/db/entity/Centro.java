package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.CentroImagen;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;

/**
 * Centros educativos. El código es único y es la clave con la que se navega entre centros.
 */
@Entity
@Table(name = "centro",
       uniqueConstraints = @UniqueConstraint(name = "cen_unq_codigo", columnNames = "codigo"),
       indexes = @Index(name = "cen_idx_nombre", columnList = "nombre"))
@org.hibernate.annotations.Table(appliesTo = "centro", comment = "Centros educativos")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "imagen", "asignaturas" })
public class Centro implements Serializable, Cloneable {

	private static final long serialVersionUID = 3946230978371660459L;

	// Only the builder sets the id, so a centre known by its id can stand for the stored one.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "centroSequence", sequenceName = "cen_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "centroSequence")
	@ColumnDefault("(next value for cen_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	// The code is unique across all centres, not only within a group.
	@Column(name = "codigo", nullable = false, length = 10)
	@NotNull
	@Size(max = 10)
	private String codigo;

	// The index serves searches and ordering by name.
	@Column(name = "nombre", nullable = false, length = 90)
	@NotNull
	@Size(max = 90)
	private String nombre;

	/**
	 * Logotipo del centro. Se borra cuando deja de estar asociado.
	 */
	@OneToOne(mappedBy = "centro", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private CentroImagen imagen;

	// This is the inverse side with no cascade, so a subject is linked by setting its centre and
	// saved on its own.
	@OneToMany(mappedBy = "centro")
	@Builder.Default
	private Set<Asignatura> asignaturas = new HashSet<>();

	// An existing image keeps its instance and only takes the new bytes, so its row is updated
	// instead of deleted and inserted again.
	public void addImagen(final CentroImagen ci) {
		// The first image becomes the instance owned by the centre.
		if (this.imagen == null) {
			this.imagen = ci;
		} else {
			this.imagen.setImagen(ci.getImagen());
			this.imagen.setOriginal(ci.getOriginal());
		}
		ci.setCentro(this);
	}

	// The logo held before is deleted by orphan removal on flush, whatever is passed, and ci may
	// be null.
	public void removeImagen(final CentroImagen ci) {
		this.imagen = null;
		if (ci != null) {
			ci.setCentro(null);
		}
	}

	// The hash is the same for every centre, before and after the id is assigned; equality needs
	// the same instance or the same id, also through a proxy.
	@Override
	public int hashCode() {
		return Centro.class.hashCode();
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Centro)) {
			return false;
		}
		// The getter is used so that a proxy's id is read through it.
		return getId() != null && getId().equals(((Centro) o).getId());
	}
}
