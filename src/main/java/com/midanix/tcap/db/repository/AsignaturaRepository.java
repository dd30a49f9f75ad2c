package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Repositorio JPA de la entidad {@link Asignatura}.
 */
@Repository
@Transactional(readOnly = true)
public interface AsignaturaRepository extends JpaRepository<Asignatura, Long> {

  /**
   * The centre and its logo are fetched with the subject.
   */
  @Override
  @Query("""
                    SELECT a
                      FROM Asignatura a
          INNER JOIN FETCH a.centro c
           LEFT JOIN FETCH c.imagen i
                     WHERE a.id = :idAsignatura
          """)
  Optional<Asignatura> findById(Long idAsignatura);

  /**
   * The code is searched within one centre, so the same code under another centre is not found;
   * the centre and its logo are fetched as in findById.
   */
  @Query("""
                    SELECT a
                      FROM Asignatura a
          INNER JOIN FETCH a.centro c
           LEFT JOIN FETCH c.imagen i
                     WHERE c.id = :idCentro
                       AND a.codigo = :codigo
          """)
  Optional<Asignatura> findByCodigo(Long idCentro, String codigo);

  /**
   * Searches by id when it is set, and otherwise by codigo within the subject's centre.
   */
  default Optional<Asignatura> findAsignatura(final Asignatura asignatura) {
    // A subject without an id must carry its code and a centre with an id, since the centre's id
    // is read below.
    if (asignatura.getId() != null) {
      return findById(asignatura.getId());
    }
    return findByCodigo(asignatura.getCentro().getId(), asignatura.getCodigo());
  }

  /**
   * Subjects of a centre for the combos, in code order.
   */
  @Query("""
          SELECT new com.midanix.tcap.db.repository.dto.AsignaturaItemDto (a.id, a.codigo, a.nombre)
            FROM Asignatura a
           WHERE a.centro.id = :idCentro
        ORDER BY a.codigo
          """)
  List<AsignaturaItemDto> findAsignaturas(Long idCentro);
}
