package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AsignarError;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data JPA repository for the AsignarError entity.
 */
@Repository
@Transactional(readOnly = true)
public interface AsignarErrorRepository
  extends JpaRepository<AsignarError, Long>, CustomAsignarErrorRepository {

  /**
   * Find errores.
   *
   * @return the list
   */
  List<AsignarError> findByExamenId(final Long idExamen);

  /**
   * Find errores.
   *
   * @return the list
   */
  default List<AsignarError> findErrores(final Long idExamen) {
    // Returns an empty list when the examen has no errors.
    return findByExamenId(idExamen);
  }

  /**
   * Delete.
   *
   * @param idAsignarError the id
   */
  @Transactional
  default void delete(final Long idAsignarError) {
    // Single-row delete by id, run in a write transaction despite the interface-wide read-only
    // default.
    this.deleteById(idAsignarError);
  }

  /**
   * Delete errores.
   *
   * @param idExamen the id
   */
  @Transactional
  void deleteByExamenId(final Long idExamen);

  /**
   * Delete errores.
   *
   * @param idExamen the id
   */
  @Transactional
  default void deleteErrores(final Long idExamen) {
    // Write transaction overrides the read-only default declared on the interface.
    this.deleteByExamenId(idExamen);
  }

  /**
   * Delete by curso.
   *
   * @param idCurso the id
   */
  @Transactional
  void deleteByCursoId(final Long idCurso);

}
