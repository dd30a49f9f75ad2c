/*
 * Implements the custom merit queries: a DTO listing, code-ordered navigation within a centre, and
 * lookup and saving of the merit record held by a student in a course. Only merits with no course
 * are listed or navigated. The navigation queries fetch each merit with its detalles collection
 * and keep the first row of an ordered stream. saveMeritosAlumno writes through persist or merge,
 * then rereads the record through findMeritosAlumno.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Centro_;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoAlumno;
import com.midanix.tcap.db.entity.Merito_;
import com.midanix.tcap.db.repository.dto.MeritoDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.springframework.transaction.annotation.Transactional;

public class CustomMeritoRepositoryImpl implements CustomMeritoRepository {
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<MeritoDto> findMeritosBusqueda(final Long idCentro) {
        final CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        final CriteriaQuery<MeritoDto> criteria = builder.createQuery(MeritoDto.class);
        final Root<Merito> root = criteria.from(Merito.class);
        // LEFT join, so the centre is only needed when a centre filter is added below.
        final Join<Merito, Centro> centroJoin = root.join(Merito_.centro, JoinType.LEFT);
        criteria.select(builder.construct(MeritoDto.class,
                root.get(Merito_.id),
                root.get(Merito_.codigo),
                root.get(Merito_.nombre)));
        final List<Predicate> predicates = new ArrayList<>();
        // A null idCentro adds no centre filter, so merits of all centres are listed. Otherwise
        // the equality on the joined centre also drops merits that have no centre.
        if (idCentro != null) {
            predicates.add(builder.equal(centroJoin.get(Centro_.id), idCentro));
        }
        // Merits tied to a course are excluded in every case.
        predicates.add(builder.isNull(root.get(Merito_.curso)));
        criteria.where(predicates.stream().toArray(Predicate[]::new));
        criteria.orderBy(builder.asc(root.get(Merito_.codigo)));
        return entityManager.createQuery(criteria).getResultList();
    }

    @Override
    public Optional<Merito> findFirst(final Long idCentro) {
        // Unlike findMeritosBusqueda, idCentro is always bound. A null value makes the equality
        // match no row in SQL, so the result is empty.
        return entityManager.createQuery(
                "SELECT m"
                        + "  FROM Merito m"
                        + " LEFT JOIN FETCH m.detalles d"
                        + " WHERE m.curso IS NULL AND m.centro.id = :idCentro"
                        + " ORDER BY m.codigo", Merito.class)
                .setParameter("idCentro", idCentro)
                .getResultStream()
                .findFirst();
    }

    @Override
    public Optional<Merito> findPrevious(final Long idCentro, final String codigo) {
        // Strictly lower codes in descending order give the nearest previous code in the same
        // centre. The lowest code yields an empty Optional.
        return entityManager.createQuery(
                "SELECT m"
                        + "  FROM Merito m"
                        + " LEFT JOIN FETCH m.detalles d"
                        + " WHERE m.curso IS NULL AND m.centro.id = :idCentro AND m.codigo < :codigo "
                        + " ORDER BY m.codigo DESC",
                Merito.class)
                .setParameter("idCentro", idCentro)
                .setParameter("codigo", codigo)
                .getResultStream()
                .findFirst();
    }

    @Override
    public Optional<Merito> findNext(final Long idCentro, final String codigo) {
        // Strictly higher codes in ascending order give the nearest following code in the same
        // centre. The highest code yields an empty Optional.
        return entityManager.createQuery(
                "SELECT m"
                        + "  FROM Merito m"
                        + " LEFT JOIN FETCH m.detalles d"
                        + " WHERE m.curso IS NULL AND m.centro.id = :idCentro AND m.codigo > :codigo "
                        + " ORDER BY m.codigo",
                Merito.class)
                .setParameter("idCentro", idCentro)
                .setParameter("codigo", codigo)
                .getResultStream()
                .findFirst();
    }

    @Override
    public Optional<Merito> findLast(final Long idCentro) {
        // Descending order puts the highest code of the centre first.
        return entityManager.createQuery(
                "SELECT m"
                        + "  FROM Merito m"
                        + " LEFT JOIN FETCH m.detalles d"
                        + " WHERE m.curso IS NULL AND m.centro.id = :idCentro "
                        + " ORDER BY m.codigo DESC",
                Merito.class)
                .setParameter("idCentro", idCentro)
                .getResultStream()
                .findFirst();
    }

    @Override
    public Optional<MeritoAlumno> findMeritosAlumno(final AlumnoCurso alumnoCurso) {
        // Matches on the id of the student-course relation. If several records share that id, only
        // the first row returned is kept, and the query sets no order.
        return entityManager
                .createQuery(
                    "SELECT m"
                            + "  FROM MeritoAlumno m"
                            + " WHERE m.alumnoCurso.id = :idAlumnoCurso",
                MeritoAlumno.class)
                .setParameter("idAlumnoCurso", alumnoCurso.getId())
                .getResultStream()
                .findFirst();
    }

    @Override
    @Transactional
    public Optional<MeritoAlumno> saveMeritosAlumno(final MeritoAlumno meritoAlumno) {
        // A null id marks a new record, which is persisted. Otherwise merge copies its state onto
        // the managed instance, and the managed copy that merge returns is not used.
        if (meritoAlumno.getId() == null) {
            entityManager.persist(meritoAlumno);
        } else {
            entityManager.merge(meritoAlumno);
        }
        // The result is reread by the student-course id instead of being taken from persist or
        // merge, so the caller gets the record as this query finds it.
        return findMeritosAlumno(meritoAlumno.getAlumnoCurso());
    }
}
