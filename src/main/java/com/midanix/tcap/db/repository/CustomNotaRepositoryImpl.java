/*
 * Builds grade lists for courses and exams with JPA criteria and JPQL queries, then reworks them
 * in memory. findNotas returns one exam's rows per student, optionally re-sorted by full name and
 * with masked DNIs. findFechas returns the exams of a course that have grades within a date range.
 * listadoNotas takes such an exam list and folds one row per grade into one row per student,
 * placing each grade in the column of its exam. Both list methods share ordenar, which sorts by
 * full name with a collator for the locale held by UserData.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCurso_;
import com.midanix.tcap.db.entity.Alumno_;
import com.midanix.tcap.db.entity.Correccion;
import com.midanix.tcap.db.entity.Correccion_;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Curso_;
import com.midanix.tcap.db.entity.Examen;
import com.midanix.tcap.db.entity.Examen_;
import com.midanix.tcap.db.entity.Nota;
import com.midanix.tcap.db.entity.Nota_;
import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

public class CustomNotaRepositoryImpl implements CustomNotaRepository {

  /**
   * Injected by the container; all three queries run through it.
   */
  @PersistenceContext
  private EntityManager entityManager;

  @Override
  public List<AlumnoNotaDto> findNotas(final CursoItemDto cursoDto, final ExamenDto examenDto, final boolean mostrarNombre, final boolean ocultarDni) {

    final CriteriaBuilder builder = entityManager.getCriteriaBuilder();
    final CriteriaQuery<AlumnoNotaDto> query = builder.createQuery(AlumnoNotaDto.class);
    final Root<Nota> root = query.from(Nota.class);
    final Join<Nota, Examen> examenJoin = root.join(Nota_.examen, JoinType.INNER);
    // Left join so grades without a correction still appear, with model and answer counts as null.
    final Join<Nota, Correccion> correccionJoin = root.join(Nota_.correccion, JoinType.LEFT);
    final Join<Nota, AlumnoCurso> alumnoCursoJoin = root.join(Nota_.alumnoCurso, JoinType.INNER);
    final Join<AlumnoCurso, Curso> cursoJoin = alumnoCursoJoin.join(AlumnoCurso_.curso, JoinType.INNER);
    final Join<AlumnoCurso, Alumno> alumnoJoin = alumnoCursoJoin.join(AlumnoCurso_.alumno, JoinType.INNER);

    // The selection order must match an AlumnoNotaDto constructor's parameter list, since
    // construct matches by position.
    query.select(
        builder.construct(
            AlumnoNotaDto.class,
            new Selection[] {
            alumnoJoin.get(Alumno_.dni),
            alumnoJoin.get(Alumno_.identificador),
            alumnoJoin.get(Alumno_.nombre),
            alumnoJoin.get(Alumno_.apellidos),
            alumnoJoin.get(Alumno_.enviarCorreo),
            alumnoJoin.get(Alumno_.correo),
            root.get(Nota_.id),
            root.get(Nota_.nota),
            root.get(Nota_.codigoBarras),
            correccionJoin.get(Correccion_.modelo),
            correccionJoin.get(Correccion_.aciertos),
            correccionJoin.get(Correccion_.blancos),
            correccionJoin.get(Correccion_.fallos)}));

    final List<Predicate> predicates = new ArrayList<>();
    // The exam filter is always applied, so examenDto must be non-null; cursoDto is optional and,
    // when null, the exam's grades from every course are returned.
    predicates.add(builder.equal(examenJoin.get(Examen_.id), examenDto.getId()));

    if (cursoDto != null) {
      predicates.add(builder.equal(cursoJoin.get(Curso_.id), cursoDto.getId()));
    } // if

    query.where(predicates.stream().toArray(i -> new Predicate[i]));
    // DNI order is the default; with mostrarNombre the stable sort in ordenar keeps DNI order
    // among equal names.
    query.orderBy(new Order[] {builder.asc(alumnoJoin.get(Alumno_.dni))});

    List<AlumnoNotaDto> dtos = entityManager.createQuery(query).getResultList();
    if (mostrarNombre) {
      ordenar(dtos);
    } // if

    // Masking happens after sorting, so the DNI order above is based on the real values.
    if (ocultarDni) {
      for (AlumnoNotaDto dto : dtos) {
        dto.setDni(
            TCapMisc.getDniOculto(
                dto.getDni(),
                UserData.getInstance().getSimbolo(),
                UserData.getInstance().isInvertirCaracteres(),
                UserData.getInstance().getCaracteresInicio(),
                UserData.getInstance().getCaracteresFinal()));
      } // for
    } // if

    return dtos;
  } // findNotas

  /**
   * Sorts in place by full name in the user's locale; PRIMARY strength ignores case and accents,
   * so "Álvarez" and "alvarez" compare equal and keep their earlier relative order.
   */
  private void ordenar(final List<AlumnoNotaDto> dtos) {
    final Collator collator = Collator.getInstance(UserData.getInstance().getLocale());
    collator.setStrength(Collator.PRIMARY);
    Collections.sort(dtos, Comparator.comparing(AlumnoNotaDto::getNombreCompleto, collator));
  } // ordenar

  @Override
  public List<ExamenDto> findFechas(final Long idCurso, final Date fechaInicio, final Date fechaFin) {
    // A null bound disables its date condition through the IS NULL test, so two nulls return every
    // exam of the course that has grades; DISTINCT collapses the many grade rows of one exam into
    // one entry, ordered by date then id.
    final String jpql = """
        SELECT DISTINCT new com.midanix.tcap.db.repository.dto.ExamenDto (e.id, e.fecha)
                  FROM Nota n
            INNER JOIN n.examen e
            INNER JOIN n.alumnoCurso l
                 WHERE l.curso.id = :idCurso
                   AND (:fechaInicio IS NULL OR e.fecha >= :fechaInicio)
                   AND (:fechaFin IS NULL OR e.fecha <= :fechaFin)
              ORDER BY e.fecha, e.id
        """;

    // Both bounds pass through TCapMisc.toLocalDate before binding, the same conversion
    // listadoNotas uses for its predicates.
    return entityManager
        .createQuery(jpql, ExamenDto.class)
        .setParameter("idCurso", idCurso)
        .setParameter("fechaInicio", TCapMisc.toLocalDate(fechaInicio))
        .setParameter("fechaFin", TCapMisc.toLocalDate(fechaFin))
        .getResultList();
  } // findFechas

  /**
   * Returns one AlumnoNotaDto per student of the course, with each grade stored at the index of
   * its exam in listaExamenes, such as the findFechas result for the same course and range.
   * Example: rows (student 5, exam 10), (student 5, exam 12), (student 8, exam 10) with
   * listaExamenes [10, 12] give two rows: student 5 with grades at 0 and 1, and student 8 with a
   * grade at 0.
   */
  @Override
  public List<AlumnoNotaDto> listadoNotas(final Long idCurso, final Date fechaInicio, final Date fechaFin,
      final List<ExamenDto> listaExamenes) {

    final CriteriaBuilder builder = entityManager.getCriteriaBuilder();
    final CriteriaQuery<AlumnoNotaDto> query = builder.createQuery(AlumnoNotaDto.class);
    final Root<Nota> root = query.from(Nota.class);
    final Join<Nota, Examen> examenJoin = root.join(Nota_.examen, JoinType.INNER);
    final Join<Nota, AlumnoCurso> alumnoCursoJoin = root.join(Nota_.alumnoCurso, JoinType.INNER);
    final Join<AlumnoCurso, Curso> cursoJoin = alumnoCursoJoin.join(AlumnoCurso_.curso, JoinType.INNER);
    final Join<AlumnoCurso, Alumno> alumnoJoin = alumnoCursoJoin.join(AlumnoCurso_.alumno, JoinType.INNER);

    query.select(
        builder.construct(
            AlumnoNotaDto.class,
            new Selection[] {
            alumnoJoin.get(Alumno_.id),
            alumnoJoin.get(Alumno_.dni),
            alumnoJoin.get(Alumno_.nombre),
            alumnoJoin.get(Alumno_.apellidos),
            root.get(Nota_.nota),
            examenJoin.get(Examen_.id)}));

    final List<Predicate> predicates = new ArrayList<>();
    predicates.add(builder.equal(cursoJoin.get(Curso_.id), idCurso));

    // A null bound leaves the range open on that side, matching findFechas.
    if (fechaInicio != null) {
      predicates.add(builder.greaterThanOrEqualTo(examenJoin.get(Examen_.fecha), TCapMisc.toLocalDate(fechaInicio)));
    } // if
    if (fechaFin != null) {
      predicates.add(builder.lessThanOrEqualTo(examenJoin.get(Examen_.fecha), TCapMisc.toLocalDate(fechaFin)));
    } // if

    query.where(predicates.stream().toArray(i -> new Predicate[i]));
    // Ordering by surname, name and id keeps each student's rows adjacent, which the grouping loop
    // relies on.
    query.orderBy(new Order[] {
        builder.asc(alumnoJoin.get(Alumno_.apellidos)),
        builder.asc(alumnoJoin.get(Alumno_.nombre)),
        builder.asc(alumnoJoin.get(Alumno_.id))});

    // Maps exam id to column index in list order; for example, [10, 12] gives {10=0, 12=1}.
    final Map<Long, Integer> examenes = new Hashtable<>();
    int i = 0;
    for (ExamenDto dto : listaExamenes) {
      examenes.put(dto.getId(), i++);
    } // for

    final List<AlumnoNotaDto> dtos = entityManager.createQuery(query).getResultList();
    final ArrayList<AlumnoNotaDto> lista = new ArrayList<>();
    for (AlumnoNotaDto dto : dtos) {
      // Starts a new row when the student changes; the id tiebreak keeps students with the same
      // surname and name from interleaving.
      if (lista.isEmpty() || !dto.getIdAlumno().equals(lista.getLast().getIdAlumno())) {
        // The first row of each student becomes that student's aggregate row; later rows only add
        // grades to it.
        lista.add(dto);
      } // if
      if (dto.getIdExamen() != null) {
        lista.getLast().setNota(examenes.get(dto.getIdExamen()), dto.getNota());
      }
    } // for
    
    // Re-sorts by collated full name; the SQL ordering above only serves the grouping.
    ordenar(lista);
    return lista;
  } // listadoNotas

} // class CustomNotaRepositoryImpl
