/*
 * Loads, searches, saves and deletes users (Usuario) together with their group memberships.
 * findById and findByCodigo fetch the memberships and groups in one query, and findUsuario, update
 * and delete build on them. Searches replace null bounds with defaults before choosing between the
 * group-aware and plain custom queries.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.repository.dto.UsuarioDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface UsuarioRepository extends JpaRepository<Usuario, Long>, CustomUsuarioRepository {

  /**
   * LEFT joins keep users with no group membership. The memberships and their groups come back
   * already loaded.
   */
  @Override
  @Query(value = ""
      + "         SELECT u\n"
      + "           FROM Usuario u\n"
      + "LEFT JOIN FETCH u.grupos r\n"
      + "LEFT JOIN FETCH r.grupo g\n"
      + "          WHERE u.id = :idUsuario\n"
  )
  Optional<Usuario> findById(Long idUsuario);

  @Query(value = ""
      + "         SELECT  u\n"
      + "           FROM Usuario u\n"
      + "LEFT JOIN FETCH u.grupos r\n"
      + "LEFT JOIN FETCH r.grupo g\n"
      + "          WHERE u.codigo = :codigo\n"
  )
  Optional<Usuario> findByCodigo(String codigo);

  /**
   * The id takes precedence: the codigo is consulted only when the user has no id yet.
   */
  default Optional<Usuario> findUsuario(final Usuario usuario) {

    if (usuario.getId() != null) {
      return findById(usuario.getId());
    }

    return findByCodigo(usuario.getCodigo());
  }

  /**
   * True only when a membership links this user to this group with the coordinador flag set to
   * 'T'.
   */
  @Query(value = ""
      + "SELECT COUNT(r) > 0\n"
      + "  FROM UsuarioGrupo r\n"
      + " WHERE r.usuario.id = :idUsuario\n"
      + "   AND r.grupo.id = :idGrupo\n"
      + "   AND r.coordinador = 'T'\n"
  )
  boolean isCoordinador(final Long idUsuario, final Long idGrupo);

  default List<UsuarioDto> findUsuariosBusqueda(
      final String nombre,
      final String codigoDesde,
      final String codigoHasta,
      final boolean grupos) {

    // Null criteria become open bounds: an empty name, an empty lower code bound and "zzzzzzzzzz"
    // as the upper code bound.
    String auxNombre = nombre == null ? "" : nombre;
    String auxCodigoDesde = codigoDesde == null ? "" : codigoDesde;
    String auxCodigoHasta = codigoHasta == null ? "zzzzzzzzzz" : codigoHasta;

    if (grupos) {
      return findUsuariosGrupos(auxNombre, auxCodigoDesde, auxCodigoHasta);
    }

    return findUsuarios(auxNombre, auxCodigoDesde, auxCodigoHasta);
  }

  @Transactional
  default Usuario update(final Usuario usuario) {
    Usuario aux;

    // A new user is written through saveUsuario before the final save. Both new and existing users
    // end up passed to save, whose result is returned.
    if (usuario.getId() == null) {
      saveUsuario(usuario);
    } else {
      aux = findById(usuario.getId()).orElse(null);
    }

    aux = usuario;

    return save(aux);
  }

  @Transactional
  default void delete(final Long idUsuario) {
    // Loads the user before deleting by its id, so the id must belong to an existing user.
    Usuario usuario = findById(idUsuario).orElse(null);
    deleteById(usuario.getId());
  }
}
