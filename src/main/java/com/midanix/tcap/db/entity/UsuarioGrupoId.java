/*
 * Composite key of a user-to-group assignment, holding the user id and group id that UsuarioGrupo
 * fills through MapsId; equality and hash both use the pair, so keys with the same two ids match.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Clave de la asignación de un usuario a un grupo, formada por los dos ids.
 */
@Embeddable
@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class UsuarioGrupoId implements Serializable {

	private static final long serialVersionUID = 3150627719463390164L;

	private Long usuarioId;

	private Long grupoId;

	/**
	 * Keys whose ids are both still null hash alike and compare equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(usuarioId, grupoId);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}
		final UsuarioGrupoId that = (UsuarioGrupoId) o;
		return Objects.equals(usuarioId, that.getUsuarioId()) && Objects.equals(grupoId, that.getGrupoId());
	}
}
