package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.repository.dto.CursoDto;
import com.midanix.tcap.db.repository.dto.GrupoDto;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio JPA de la entidad {@link Grupo}.
 *
 * @see CustomGrupoRepository
 */
@Repository
@Transactional(readOnly = true)
public interface GrupoRepository extends JpaRepository<Grupo, Long>, CustomGrupoRepository {

  /**
   * The members and their users are fetched with the group.
   */
  @Override
  @Query("""
                    SELECT g
                      FROM Grupo g
           LEFT JOIN FETCH g.usuarios s
           LEFT JOIN FETCH s.usuario u
                     WHERE g.id = :idGrupo
          """)
  Optional<Grupo> findById(Long idGrupo);

  /**
   * Same fetch as findById, so the members come loaded too.
   */
  @Query("""
                    SELECT g
                      FROM Grupo g
           LEFT JOIN FETCH g.usuarios s
           LEFT JOIN FETCH s.usuario u
                     WHERE g.codigo = :codigo
          """)
  Optional<Grupo> findByCodigo(String codigo);

  /**
   * Searches by id when it is set, and otherwise by codigo.
   */
  default Optional<Grupo> findGrupo(final Grupo grupo) {
    // With neither id nor codigo the search is by a null code, which matches nothing, so the
    // result is empty.
    if (grupo.getId() != null) {
      return findById(grupo.getId());
    }
    return findByCodigo(grupo.getCodigo());
  }

  /**
   * Null filters become open bounds: an empty name, an empty lower code and "zzzzzzzzzz" as the
   * upper code. The name is matched in lower case.
   */
  default List<GrupoDto> findGruposBusqueda(
      final String nombre,
      final String desde,
      final String hasta,
      final boolean usuarios) {

    // Only the name is lowered; the codes are compared as given.
    final String auxNombre = nombre == null ? "" : nombre.toLowerCase();
    final String auxDesde = desde == null ? "" : desde;
    final String auxHasta = hasta == null ? "zzzzzzzzzz" : hasta;

    if (usuarios) {
      return findGruposUsuarios(auxNombre, auxDesde, auxHasta);
    }

    return findGrupos(auxNombre, auxDesde, auxHasta);
  }

  /**
   * Courses of a group with their subject and centre codes.
   */
  @Query("""
              SELECT new com.midanix.tcap.db.repository.dto.CursoDto (k.id, k.codigo, a.codigo, a.nombre, c.codigo)
                FROM Curso k
          INNER JOIN k.asignatura a
          INNER JOIN a.centro c
               WHERE k.grupo.id = :idGrupo
            ORDER BY c.codigo, a.codigo, k.codigo
          """)
  List<CursoDto> findCursos(Long idGrupo);

  boolean existsByCodigo(String codigo);

  /**
   * The pending insert of a new group is flushed first, so the courses can point to it.
   */
  @Modifying(flushAutomatically = true)
  @Query("""
          UPDATE Curso k
             SET k.grupo = :grupo
           WHERE k.id IN :idsCurso
          """)
  void asignarCursos(Grupo grupo, Set<Long> idsCurso);

  /**
   * Only the courses that still belong to the group lose it.
   */
  @Modifying
  @Query("""
          UPDATE Curso k
             SET k.grupo = NULL
           WHERE k.grupo = :grupo
             AND k.id IN :idsCurso
          """)
  void quitarCursos(Grupo grupo, Set<Long> idsCurso);

  /**
   * Takes every course of the group out of it, with no id list.
   */
  @Modifying
  @Query("""
          UPDATE Curso k
             SET k.grupo = NULL
           WHERE k.grupo = :grupo
          """)
  void quitarCursos(Grupo grupo);

  /**
   * New groups go through saveGrupo and stored ones are merged. The courses added and removed
   * with Grupo.addCurso and removeCurso are then moved, and both lists are cleared.
   */
  @Transactional
  default Grupo update(final Grupo grupo) {
    Grupo aux;

    // saveGrupo stores the given instance, so it is the one returned.
    if (grupo.getId() == null) {
      saveGrupo(grupo);
      aux = grupo;
    } else {
      // save returns the managed copy, which the course updates must use; the pending lists are
      // read from grupo.
      aux = save(grupo);
    }

    // Empty lists skip the update, so no query runs with an empty IN list.
    if (!grupo.getCursosQuitados().isEmpty()) {
      quitarCursos(aux, grupo.getCursosQuitados());
    }
    if (!grupo.getCursosAnadidos().isEmpty()) {
      asignarCursos(aux, grupo.getCursosAnadidos());
    }
    // The lists are cleared after moving, so a second update does not move the same courses again.
    grupo.getCursosQuitados().clear();
    grupo.getCursosAnadidos().clear();

    return aux;
  }

  /**
   * The group's courses are left without a group and its memberships go with it.
   */
  @Transactional
  default void delete(final Long idGrupo) {
    final Grupo grupo = findById(idGrupo).orElse(null);
    // Courses are taken out first, so none points to the deleted group.
    quitarCursos(grupo);
    delete(grupo);
  }
}
