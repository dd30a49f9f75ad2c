/*
 * Repository for Tema whose findById loads the topic together with its course and subject in a
 * single query.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Tema;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface TemaRepository extends JpaRepository<Tema, Long> {

  /**
   * The course and subject are fetched with INNER joins, so a tema missing either one is returned
   * as empty.
   */
  @Override
  @Query(value = ""
      + "          SELECT t\n"
      + "            FROM Tema t\n"
      + "INNER JOIN FETCH t.curso k\n"
      + "INNER JOIN FETCH k.asignatura a\n"
      + "           WHERE t.id = :idTema\n"
  )
  Optional<Tema> findById(Long idTema);
}
