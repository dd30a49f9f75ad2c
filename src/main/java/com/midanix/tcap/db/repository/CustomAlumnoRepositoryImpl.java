/*
 * Checks rows read from a student import file and looks up students through JPQL on the injected
 * entity manager. comprobarAlumnos first flags repeated identificador, DNI, NIU and mail values
 * within the file. It then checks each row kept per identificador against stored students through
 * findByDni and existsByIdAlumnoAndIdentificador, and drops empty rows.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.AlumnoImporter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Clase del repositorio personalizado para la entidad {@link Alumno}.
 *
 * @see CustomAlumnoRepository
 */
public class CustomAlumnoRepositoryImpl implements CustomAlumnoRepository {

	//----------------------------------------------------------------------------
	// Atributos de la clase

	/**
	 * Manejador de entidades.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	//----------------------------------------------------------------------------
	// Métodos

	@Override
	public List<AlumnoImporter> comprobarAlumnos(final List<AlumnoImporter> alumnos) {

		// Keyed by identificador, holding the first row seen with each value; later rows with that
		// value only set flags on that first row.
		Map<Integer, AlumnoImporter> hAlumnos = new Hashtable<Integer, AlumnoImporter>();
		List<AlumnoImporter> vacios = new ArrayList<AlumnoImporter>();
		Set<String> dniDuplicados = new HashSet<String>();
		Set<String> niuDuplicados = new HashSet<String>();
		Set<String> correosDuplicados = new HashSet<String>();

		// Verifica si hay identificadores duplicados
		for (AlumnoImporter alu : alumnos) {

			if (alu.isEmpty()) {

				vacios.add(alu);
			} else {

				// Rows with no identificador are neither registered nor checked for DNI, NIU or
				// mail repeats.
				if (alu.getIdentificador() == null) {

					continue;
				} else if (hAlumnos.get(alu.getIdentificador()) == null) {

					// An identificador of 0 marks the row's DNI as incorrect.
					if (alu.getIdentificador().equals(0)) {

						alu.setDniIncorrecto(true);
					}
					hAlumnos.put(alu.getIdentificador(), alu);
				} else {

					hAlumnos.get(alu.getIdentificador()).setIdentificadorDuplicado(true);
				}
			}

			// Set.add returns false for a value already seen, so the flag goes to the row stored
			// under this row's identificador: for two rows 7 with DNI X, the first row 7 is
			// flagged.
			if (alu.getDni() != null && !dniDuplicados.add(alu.getDni())) {

				hAlumnos.get(alu.getIdentificador()).setDniDuplicado(true);
			}

			if (alu.getNiu() != null && !niuDuplicados.add(alu.getNiu())) {

				hAlumnos.get(alu.getIdentificador()).setNiuDuplicado(true);
			}

			if (alu.getCorreo() != null && !correosDuplicados.add(alu.getCorreo())) {

				hAlumnos.get(alu.getIdentificador()).setCorreoDuplicado(true);
			}
		}

		if (hAlumnos.size() > 0) {

			for (AlumnoImporter alu : hAlumnos.values()) {

				if (alu.isIdentificadorDuplicado()) {

					continue;
				}

				Alumno aluAux = alu.getDni() == null ? null : findByDni(alu.getDni()).orElse(null);

				// A generated identificador takes the stored student's own when the DNI exists,
				// with no existence check.
				if (alu.isGenerado() && aluAux != null) {

					alu.setIdentificador(aluAux.getIdentificador());
					continue;
				}

				// The student with this DNI, whom the row updates, is not counted: the identificador
				// may be their own, as in a file written by the export.
				alu.setIdentificadorExiste(
							existsByIdAlumnoAndIdentificador(aluAux == null ? null : aluAux.getId(), alu.getIdentificador()));
			}
		}

		// Elimina los alumnos vacíos
		alumnos.removeAll(vacios);

		// The input list itself is returned, modified in place.
		return alumnos;
	}

	@Override
	public boolean existsByIdAlumnoAndIdentificador(final Long idAlumno, final Integer identificador) {

		// COUNT always yields one row; a null idAlumno disables the exclusion, so any student with
		// the identificador counts.
		Long result = entityManager.createQuery("""
					SELECT COUNT(l)
					  FROM Alumno l
					 WHERE (:idAlumno IS NULL OR  l.id <> :idAlumno)
					   AND l.identificador = :identificador
					""", Long.class)
				.setParameter("idAlumno", idAlumno)
				.setParameter("identificador", identificador)
				.getResultList()
				.get(0);

		if (result > 0) {

			return true;
		}

		return false;
	}

	@Override
	public Optional<Alumno> findByDni(final String dni) {

		String aux = TCapMisc.borrarLetra(dni);

		// Matches the DNI exactly or forms of the TCapMisc.borrarLetra result: leading zeros
		// removed but one digit kept ("00012" gives "12", "000" gives "0"), or followed by a
		// hyphen and any one character, as LIKE reads _ as one. With no ORDER BY, which of several
		// matches comes first is not fixed.
		return entityManager.createQuery("""
									SELECT l
									  FROM Alumno l
									 WHERE l.dni = :dni
									    OR l.dni LIKE :dniSinLetra
									    OR l.dni LIKE :dniSinCero
									    OR l.dni LIKE :dniGuion
									""", Alumno.class)
					.setParameter("dni", dni)
					.setParameter("dniSinLetra", aux)
					.setParameter("dniSinCero", aux.replaceFirst("^0+(?!$)", ""))
					.setParameter("dniGuion", aux + "-_")
					.getResultStream()
					.findFirst();

	}

	@Override
	public Alumno findByDniAndIdentificador(final String dni, final Integer identificador) {

		// getSingleResult throws when no student, or more than one, matches both values, instead
		// of returning null.
		return entityManager.createQuery("""
								SELECT l
								  FROM Alumno l
								 WHERE l.dni = :dni
								   AND l.identificador = :identificador
								""", Alumno.class)
					.setParameter("dni", dni)
					.setParameter("identificador", identificador)
					.getSingleResult();
	}

	@Override
	public Optional<Alumno> findByIdentificador(final Integer identificador) {

		return entityManager.createQuery("""
									SELECT l
									  FROM Alumno l
									 WHERE l.identificador = :identificador
									""", Alumno.class)
					.setParameter("identificador", identificador)
					.getResultStream()
					.findFirst();
	}
}
