package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MapsId;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.Type;

/**
 * Asignación de usuarios a grupos; el coordinador de un grupo gestiona sus cursos.
 */
@Entity
@Table(name = "usuario_grupo", indexes = @Index(name = "usg_idx_grupo", columnList = "grupo_id"))
@org.hibernate.annotations.Table(appliesTo = "usuario_grupo", comment = "Usuarios de cada grupo")
@Check(constraints = "es_coordinador IN ('T', 'F')")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "usuario", "grupo" })
public class UsuarioGrupo implements Serializable {

	private static final long serialVersionUID = -7725419412431493950L;

	// The key holds both ids; MapsId fills each part from the matching association, so the key is
	// not meant to be set on its own.
	@EmbeddedId
	private UsuarioGrupoId id;

	// Lazy, so loading an assignment does not load the user; the column is left out of updates, so
	// an assignment never moves to another user.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "usuario_id", updatable = false, nullable = false,
	            foreignKey = @ForeignKey(name = "usg_fk_usuario"))
	@MapsId("usuarioId")
	@NotNull
	private Usuario usuario;

	// Same rule as the user: lazy, and left out of updates once written.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "grupo_id", updatable = false, nullable = false,
	            foreignKey = @ForeignKey(name = "usg_fk_grupo"))
	@MapsId("grupoId")
	@NotNull
	private Grupo grupo;

	// Stored as 'T' or 'F' in one character, as the check constraint requires; the column default
	// and the builder default both give false.
	@Column(name = "es_coordinador", nullable = false, length = 1)
	@ColumnDefault("'F'")
	@NotNull
	@Type(type = "true_false")
	@Builder.Default
	private boolean coordinador = false;

	/**
	 * Constructor.
	 *
	 * @param usuario     Usuario
	 * @param grupo       Grupo
	 * @param coordinador Indica si el usuario coordina el grupo
	 */
	public UsuarioGrupo(final Usuario usuario, final Grupo grupo, final boolean coordinador) {
		// Neither argument may be null, since both ids are read below for the key.
		this.usuario = usuario;
		this.grupo = grupo;
		this.coordinador = coordinador;
		// The key is copied from the current ids; a new user or group gets its part when persisted.
		this.id = new UsuarioGrupoId(usuario.getId(), grupo.getId());
	}

	// Hash and equality rest on the user and the group only, so the coordinator flag can change.
	@Override
	public int hashCode() {
		return Objects.hash(this.usuario, this.grupo);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		// Exact class match, so an instance of a subclass never compares equal.
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		final UsuarioGrupo that = (UsuarioGrupo) o;
		return Objects.equals(this.usuario, that.getUsuario()) && Objects.equals(this.grupo, that.getGrupo());
	}
}
