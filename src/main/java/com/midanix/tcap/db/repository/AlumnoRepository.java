package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring Data JPA repository for the Alumno entity.
 */
@Repository
@Transactional(readOnly = true)
public interface AlumnoRepository extends JpaRepository<Alumno, Long>, CustomAlumnoRepository {

  /**
   * Find by id.
   *
   * @param idAlumno the id alumno
   * @return the optional
   */
  @Override
  @Query("""
                    SELECT l
                      FROM Alumno l
          LEFT JOIN FETCH l.cursos u
          LEFT JOIN FETCH u.curso k
          LEFT JOIN FETCH k.asignatura a
          LEFT JOIN FETCH l.imagen i
                     WHERE l.id = :idAlumno
              """)
  Optional<Alumno> findById(Long idAlumno);

  /**
   * Find by correo.
   *
   * @param correo the correo
   * @return the optional alumno
   */
  @Query("""
                    SELECT l
                      FROM Alumno l
          LEFT JOIN FETCH l.cursos u
          LEFT JOIN FETCH u.curso k
          LEFT JOIN FETCH k.asignatura a
          LEFT JOIN FETCH l.imagen i
                     WHERE l.correo = :correo
              """)
  Optional<Alumno> findByCorreo(String correo);

}
