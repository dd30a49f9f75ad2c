/*
 * Exam repository whose added delete clears an exam's questions and formula before removing the
 * exam itself.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Examen;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface ExamenDesarrolloRepository extends JpaRepository<Examen, Long>, CustomExamenDesarrolloRepository {

	// ============================== MÉTODOS ==================================


	@Modifying
	@Query(value = "" +
		"DELETE FROM Formula f\n" +
		"      WHERE f.id = :idExamen\n" +
		"\n"
	)
	void deleteFormula(final Long idExamen);

	@Modifying
	@Query(value = "" +
		"DELETE FROM Examen e\n" +
		"      WHERE e.id = :idExamen\n" +
		"\n"
	)
	void deleteExamen(final Long idExamen);

	/**
	 * The whole delete runs in one writable transaction. Questions go first through
	 * borrarPreguntasEnExamen, then the Formula whose own id equals the exam id, and the Examen
	 * row last.
	 */
	@Transactional
	default void delete(final Long idExamen) {
		borrarPreguntasEnExamen(idExamen);
		deleteFormula(idExamen);
		deleteExamen(idExamen);
	}

}
