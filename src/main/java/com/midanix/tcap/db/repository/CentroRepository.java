package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.repository.dto.CentroItemDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio JPA de la entidad {@link Centro}.
 *
 * @see CustomCentroRepository
 */
@Repository
@Transactional(readOnly = true)
public interface CentroRepository extends JpaRepository<Centro, Long>, CustomCentroRepository {

  /**
   * The logo is fetched with the centre, so it can be read after the transaction ends.
   */
  @Override
  @Query("""
                    SELECT c
                      FROM Centro c
           LEFT JOIN FETCH c.imagen i
                     WHERE c.id = :idCentro
          """)
  Optional<Centro> findById(Long idCentro);

  /**
   * Same fetch as findById, so the logo can also be read after the transaction ends.
   */
  @Query("""
                    SELECT c
                      FROM Centro c
           LEFT JOIN FETCH c.imagen i
                     WHERE c.codigo = :codigo
          """)
  Optional<Centro> findByCodigo(String codigo);

  /**
   * Searches by id when it is set, and otherwise by codigo.
   */
  default Optional<Centro> findCentro(final Centro centro) {
    // A centre without an id must carry its code.
    if (centro.getId() != null) {
      return findById(centro.getId());
    }
    return findByCodigo(centro.getCodigo());
  }

  /**
   * Centro al que pertenece un curso, con su logotipo.
   */
  @Query("""
                    SELECT c
                      FROM Curso k
                INNER JOIN k.asignatura a
                INNER JOIN a.centro c
           LEFT JOIN FETCH c.imagen i
                     WHERE k.id = :idCurso
          """)
  Optional<Centro> findByIdCurso(Long idCurso);

  /**
   * Centres for the combos in code order. With a group only the centres that have a course of
   * that group are listed; a null group lists them all.
   */
  @Query("""
          SELECT DISTINCT new com.midanix.tcap.db.repository.dto.CentroItemDto (c.id, c.codigo, c.nombre)
                     FROM Centro c
                LEFT JOIN c.asignaturas a
                LEFT JOIN a.cursos k
                LEFT JOIN k.grupo g
                    WHERE :idGrupo IS NULL OR g.id = :idGrupo
                 ORDER BY c.codigo
          """)
  List<CentroItemDto> findCentros(Long idGrupo);

  /**
   * Derived from the method name: true when a centre with exactly this code exists.
   */
  boolean existsByCodigo(String codigo);

  /**
   * The logo goes with the centre; a centre that still has subjects is refused by asi_fk_centro.
   */
  @Transactional
  default void delete(final Long idCentro) {
    // Runs in its own write transaction, in place of the interface's read-only default.
    deleteById(idCentro);
  }
}
