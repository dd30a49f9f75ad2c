/*
 * Replaces the verification errors stored for an exam: in one transaction it removes the exam's
 * existing rows with a bulk JPQL delete, then links each given entity to the exam and persists it.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AsignarError;
import com.midanix.tcap.db.entity.Examen;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Clase del repositorio personalizado para la entidad {@link AsignarError}.
 *
 * @see CustomAsignarErrorRepository
 */
public class CustomAsignarErrorRepositoryImpl implements CustomAsignarErrorRepository {

	//----------------------------------------------------------------------------
	// Atributos de la clase

	/**
	 * Manejador de entidades.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Repositorio de JPA de la entidad {@link Examen}.
	 */
	@Autowired
	private ExamenRepository examenRepository;

	//----------------------------------------------------------------------------
	// Métodos

	@Override
	@Transactional
	public void saveErrores(final Long idExamen, final List<AsignarError> lista) {

		// A bulk delete runs directly in the database, bypassing cascades and entities already
		// loaded in this persistence context.
		Query query = entityManager.createQuery("""
									DELETE FROM AsignarError e
									      WHERE e.examen.id = :idExamen
									""")
								.setParameter("idExamen", idExamen);

		query.executeUpdate();

		// If no exam has this ID, examen is null and the entities are persisted with no exam.
		Examen examen = examenRepository.findById(idExamen).orElse(null);

		lista.stream().forEach(c -> {

			c.setExamen(examen);
			entityManager.persist(c);
		});
	}
}
