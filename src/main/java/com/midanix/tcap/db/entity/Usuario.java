package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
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

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;
import org.hibernate.annotations.Type;
import org.springframework.data.annotation.CreatedBy;
import org.springframework.data.jpa.domain.support.AuditingEntityListener;

/**
 * Usuarios de la aplicación. El código es el usuario de MariaDB, sin el dominio del correo.
 */
@Entity
@EntityListeners(AuditingEntityListener.class)
@Table(name = "usuario", uniqueConstraints = { @UniqueConstraint(name = "usu_unq_codigo", columnNames = "codigo"),
		@UniqueConstraint(name = "usu_unq_email", columnNames = "email") })
@org.hibernate.annotations.Table(appliesTo = "usuario", comment = "Usuarios de la aplicación")
@Check(constraints = "es_admin IN ('T', 'F')")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "grupos")
public class Usuario implements Serializable, Cloneable {

	private static final long serialVersionUID = -4395129713466005127L;

	// The id comes only from usu_sequence and has no setter. allocationSize 1 keeps it in step
	// with the column default.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "usuarioSequence", sequenceName = "usu_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "usuarioSequence")
	@ColumnDefault("(next value for usu_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	// The constraint usu_unq_codigo keeps the code unique.
	@Column(name = "codigo", nullable = false, length = 80)
	@NotNull
	@Size(max = 80)
	private String codigo;

	// The email is optional but unique through usu_unq_email. MariaDB lets several rows have a
	// null email.
	@Column(name = "email", length = 128)
	@Size(max = 128)
	private String email;

	@Column(name = "nombre", length = 90)
	@Size(max = 90)
	private String nombre;

	// true_false stores 'T' or 'F', the only values the table check accepts.
	@Column(name = "es_admin", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	private boolean admin = false;

	/**
	 * Usuario que dio de alta a este usuario; lo rellena la auditoría de Spring Data.
	 */
	@CreatedBy
	@Column(name = "creado_por", length = 80, updatable = false)
	@Size(max = 80)
	private String createdBy;

	/**
	 * Condición de coordinador en el grupo desde el que se ha obtenido el usuario.
	 */
	@Transient
	private boolean coordinador;

	// With orphanRemoval a membership taken out of the set is deleted on flush.
	@OneToMany(mappedBy = "usuario", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@Builder.Default
	private Set<UsuarioGrupo> grupos = new HashSet<>();

	/**
	 * Asigna el usuario al grupo o, si ya lo está, cambia su condición de coordinador.
	 *
	 * @param grupo       Grupo
	 * @param coordinador Indica si coordina el grupo
	 */
	public void addGrupo(final Grupo grupo, final boolean coordinador) {
		// Reusing an existing membership keeps the set free of duplicate groups. Matching relies
		// on Grupo.equals, so an unsaved group matches only the same instance.
		for (final UsuarioGrupo ug : this.grupos) {
			if (ug.getGrupo().equals(grupo)) {
				ug.setCoordinador(coordinador);
				return;
			}
		}
		// The new membership is inserted through the PERSIST cascade when the user is saved.
		this.grupos.add(new UsuarioGrupo(this, grupo, coordinador));
	}

	public void removeGrupo(final Grupo grupo) {
		// This removes every membership in that group and does nothing if there is none.
		this.grupos.removeIf(ug -> ug.getGrupo().equals(grupo));
	}

	/**
	 * Devuelve los grupos del usuario ordenados por código.
	 *
	 * @return Grupos del usuario
	 */
	public List<Grupo> getGruposOrdenados() {
		// Unlike Grupo.getUsuariosOrdenados, this sets no coordinator flag on the returned groups.
		return this.grupos.stream().map(UsuarioGrupo::getGrupo)
				.sorted((g1, g2) -> MiscBase.compare(g1.getCodigo(), g2.getCodigo())).collect(Collectors.toList());
	}

	@Override
	public int hashCode() {
		// The hash is a constant so it stays stable when persist assigns the id.
		return Usuario.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Usuario)) {
			return false;
		}
		// An unsaved user with a null id equals only itself.
		return getId() != null && getId().equals(((Usuario) o).getId());
	}
}
