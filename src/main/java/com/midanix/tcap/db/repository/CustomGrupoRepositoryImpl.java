/*
 * Implements the custom group queries with JPA: criteria queries for filtered listings, JPQL for
 * moving record by record through groups in code order, and saving through the Hibernate session
 * or persist. Every read method checks the current user from the UserData singleton. When a user
 * is logged in and is not an admin, results are limited to groups where that user is marked
 * coordinator. With no user, or with an admin user, all groups are visible. The navigation methods
 * load each group with its user assignments and users.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Grupo_;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.entity.UsuarioGrupo;
import com.midanix.tcap.db.entity.UsuarioGrupo_;
import com.midanix.tcap.db.entity.Usuario_;
import com.midanix.tcap.db.repository.dto.GrupoDto;
import com.midanix.tcap.gui.misc.UserData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.hibernate.Session;
import org.springframework.transaction.annotation.Transactional;

public class CustomGrupoRepositoryImpl implements CustomGrupoRepository {
    /**
     * Container-injected persistence context used by every query and save in this class.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public List<GrupoDto> findGrupos(final String nombre, final String desde, final String hasta) {
        final CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        final CriteriaQuery<GrupoDto> criteria = builder.createQuery(GrupoDto.class);
        final Root<Grupo> root = criteria.from(Grupo.class);
        // Builds each GrupoDto through its three-argument constructor, so only id, code and name
        // are read rather than whole group entities.
        criteria.select(builder.construct(GrupoDto.class, root.get(Grupo_.id), root.get(Grupo_.codigo), root.get(Grupo_.nombre)));
        final List<Predicate> predicates = new ArrayList<>();
        // The name filter is a substring match on the lower-cased name. The code filter uses
        // BETWEEN, which includes both bounds and compares codes as strings: with desde "A" and
        // hasta "C", code "B7" matches but "C1" does not, because "C1" sorts after "C".
        predicates.add(builder.and(
                builder.like(builder.lower(root.get(Grupo_.nombre)), "%" + nombre + "%"),
                builder.between(root.get(Grupo_.codigo), desde, hasta)));
        // Non-admin users only see groups they coordinate. The subquery is built only inside this
        // check because it reads the current user's id and needs a non-null user.
        if ((UserData.getInstance().getUsuario() != null) && !UserData.getInstance().getUsuario().isAdmin()) {
            predicates.add(root.get(Grupo_.id).in(getSubquery(criteria, builder)));
        }
        // All collected predicates go to where, which combines them with AND.
        criteria.where(predicates.stream().toArray(Predicate[]::new));
        criteria.orderBy(builder.asc(root.get(Grupo_.codigo)));
        return entityManager.createQuery(criteria).getResultList();
    }

    @Override
    public List<GrupoDto> findGruposUsuarios(final String nombre, final String desde, final String hasta) {
        final CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        final CriteriaQuery<GrupoDto> criteria = builder.createQuery(GrupoDto.class);
        final Root<Grupo> root = criteria.from(Grupo.class);
        // LEFT joins keep groups that have no assigned users. Such a group yields one row with
        // null user fields, while a group with n assignments yields n rows, one per user, each
        // carrying that assignment's coordinator flag.
        final Join<Grupo, UsuarioGrupo> usuarioGrupoJoin = root.join(Grupo_.usuarios, JoinType.LEFT);
        final Join<UsuarioGrupo, Usuario> usuarioJoin = usuarioGrupoJoin.join(UsuarioGrupo_.usuario, JoinType.LEFT);
        // Seven-argument GrupoDto constructor, with the group columns first, then the user and
        // coordinator columns from the joins.
        criteria.select(builder.construct(GrupoDto.class,
                root.get(Grupo_.id),
                root.get(Grupo_.codigo),
                root.get(Grupo_.nombre),
                usuarioJoin.get(Usuario_.id),
                usuarioJoin.get(Usuario_.codigo),
                usuarioJoin.get(Usuario_.nombre),
                usuarioGrupoJoin.get(UsuarioGrupo_.coordinador)));
        final List<Predicate> predicates = new ArrayList<>();
        predicates.add(builder.and(
                builder.like(builder.lower(root.get(Grupo_.nombre)), "%" + nombre + "%"),
                builder.between(root.get(Grupo_.codigo), desde, hasta)));
        if ((UserData.getInstance().getUsuario() != null) && !UserData.getInstance().getUsuario().isAdmin()) {
            // Same coordinator restriction as findGrupos; it applies to the group id, so every
            // user row of an allowed group is still returned.
            predicates.add(root.get(Grupo_.id).in(getSubquery(criteria, builder)));
        }
        criteria.where(predicates.stream().toArray(Predicate[]::new));
        criteria.orderBy(builder.asc(root.get(Grupo_.codigo)));
        return entityManager.createQuery(criteria).getResultList();
    }

    /**
     * Returns the ids of groups in which the current user appears as coordinator, for use in an IN
     * predicate. It dereferences the current user, so callers only invoke it after checking that a
     * user exists.
     */
    private Subquery<Long> getSubquery(final CriteriaQuery<GrupoDto> criteria, final CriteriaBuilder builder) {
        final Subquery<Long> subquery = criteria.subquery(Long.class);
        final Root<UsuarioGrupo> subRoot = subquery.from(UsuarioGrupo.class);
        final Join<UsuarioGrupo, Usuario> usuarioJoin = subRoot.join(UsuarioGrupo_.usuario, JoinType.INNER);
        final Join<UsuarioGrupo, Grupo> grupoJoin = subRoot.join(UsuarioGrupo_.grupo, JoinType.INNER);
        subquery.select(grupoJoin.get(Grupo_.id));
        subquery.where(builder.and(
            builder.equal(usuarioJoin.get(Usuario_.id), UserData.getInstance().getUsuario().getId()),
            builder.equal(subRoot.get(UsuarioGrupo_.coordinador), true)));
        return subquery;
    }

    @Override
    public Optional<Grupo> findFirst() {
        if ((UserData.getInstance().getUsuario() != null) && !UserData.getInstance().getUsuario().isAdmin()) {
            // Same coordinator restriction as getSubquery, written in JPQL with the flag compared
            // to the literal 'T'. Rows are ordered by code, so findFirst gives the lowest code, or
            // an empty Optional when the user coordinates no group.
            return entityManager.createQuery(
                    "SELECT g"
                            + "  FROM Grupo g"
                            + " LEFT JOIN FETCH g.usuarios s"
                            + " LEFT JOIN FETCH s.usuario u"
                            + " WHERE g.id IN (SELECT r.grupo.id FROM UsuarioGrupo r WHERE r.usuario.id = :idUsuario AND r.coordinador = 'T')"
                            + " ORDER BY g.codigo",
                    Grupo.class)
                    .setParameter("idUsuario", UserData.getInstance().getUsuario().getId())
                    .getResultStream()
                    .findFirst();
        } else {
            return entityManager.createQuery(
                    "SELECT g"
                            + "  FROM Grupo g"
                            + " LEFT JOIN FETCH g.usuarios s"
                            + " LEFT JOIN FETCH s.usuario u"
                            + " ORDER BY g.codigo", Grupo.class).getResultStream().findFirst();
        }
    }

    @Override
    public Optional<Grupo> findPrevious(final String codigo) {
        if ((UserData.getInstance().getUsuario() != null) && !UserData.getInstance().getUsuario().isAdmin()) {
            // Only codes strictly below the given one, sorted descending, so the first row is the
            // nearest lower code. With codes A1, A2 and A3, codigo A2 gives A1 and codigo A1 gives
            // an empty Optional.
            return entityManager.createQuery(
                    "SELECT g"
                            + "  FROM Grupo g"
                            + " LEFT JOIN FETCH g.usuarios s"
                            + " LEFT JOIN FETCH s.usuario u"
                            + " WHERE g.codigo < :codigo"
                            + " AND g.id IN (SELECT r.grupo.id FROM UsuarioGrupo r WHERE r.usuario.id = :idUsuario AND r.coordinador = 'T')"
                            + " ORDER BY g.codigo DESC",
                    Grupo.class)
                    .setParameter("codigo", codigo)
                    .setParameter("idUsuario", UserData.getInstance().getUsuario().getId())
                    .getResultStream()
                    .findFirst();
        } else {
            return entityManager
                    .createQuery(
                            "SELECT g"
                                    + "  FROM Grupo g"
                                    + " LEFT JOIN FETCH g.usuarios s"
                                    + " LEFT JOIN FETCH s.usuario u"
                                    + " WHERE g.codigo < :codigo ORDER BY g.codigo DESC",

                            Grupo.class)
                    .setParameter("codigo", codigo)
                    .getResultStream()
                    .findFirst();
        }
    }

    @Override
    public Optional<Grupo> findNext(final String codigo) {
        if ((UserData.getInstance().getUsuario() != null) && !UserData.getInstance().getUsuario().isAdmin()) {
            // Mirror of findPrevious: codes strictly greater than the given one, in ascending
            // order. Codigo A2 gives A3, and the highest code gives an empty result.
            return entityManager.createQuery(
                    "SELECT g"
                            + "  FROM Grupo g"
                            + " LEFT JOIN FETCH g.usuarios s"
                            + " LEFT JOIN FETCH s.usuario u"
                            + " WHERE g.codigo > :codigo"
                            + " AND g.id IN (SELECT r.grupo.id FROM UsuarioGrupo r WHERE r.usuario.id = :idUsuario AND r.coordinador = 'T')"
                            + " ORDER BY g.codigo",
                    Grupo.class)
                    .setParameter("codigo", codigo)
                    .setParameter("idUsuario", UserData.getInstance().getUsuario().getId())
                    .getResultStream()
                    .findFirst();
        } else {
            return entityManager
                    .createQuery(
                            " SELECT g"
                                    + "  FROM Grupo g"
                                    + " LEFT JOIN FETCH g.usuarios s"
                                    + " LEFT JOIN FETCH s.usuario u"
                                    + " WHERE g.codigo > :codigo ORDER BY g.codigo", Grupo.class)
                    .setParameter("codigo", codigo)
                    .getResultStream()
                    .findFirst();
        }
    }

    @Override
    public Optional<Grupo> findLast() {
        if ((UserData.getInstance().getUsuario() != null) && !UserData.getInstance().getUsuario().isAdmin()) {
            // Descending order puts the highest permitted code first, so findFirst returns the
            // last group.
            return entityManager
                    .createQuery(
                            "SELECT g"
                                    + "  FROM Grupo g"
                                    + " LEFT JOIN FETCH g.usuarios s"
                                    + " LEFT JOIN FETCH s.usuario u"
                                    + " WHERE g.id IN (SELECT r.grupo.id FROM UsuarioGrupo r WHERE r.usuario.id = :idUsuario AND r.coordinador = 'T')"
                                    + " ORDER BY g.codigo DESC", Grupo.class)
                    .setParameter("idUsuario", UserData.getInstance().getUsuario().getId())
                    .getResultStream()
                    .findFirst();
        } else {
            return entityManager
                    .createQuery(
                            " SELECT g"
                                    + "  FROM Grupo g"
                                    + " LEFT JOIN FETCH g.usuarios s"
                                    + " LEFT JOIN FETCH s.usuario u"
                                    + " ORDER BY g.codigo DESC", Grupo.class)
                    .getResultStream()
                    .findFirst();
        }
    }

    @Transactional
    @Override
    public Optional<Grupo> saveUsingUpdate(final Grupo grupo) {
        // Unwraps the Hibernate Session because the JPA EntityManager has no update method. Update
        // reattaches a detached group so its state is written at flush, and the same instance is
        // returned inside the Optional.
        final Session session = entityManager.unwrap(Session.class);
        session.update(grupo);
        return Optional.of(grupo);
    }

    @Transactional
    @Override
    public void saveGrupo(final Grupo grupo) {
        // Genera copia de las asignaciones de usuarios
        final Set<UsuarioGrupo> usuariosGrupos = new HashSet<>(grupo.getUsuarios());
        // The copy taken above stays the source for the loop below. Clearing without it would
        // leave nothing to reassign.
        grupo.getUsuarios().clear();
        // Vuelve a asignar los usuarios cargados desde la base de datos
        usuariosGrupos.forEach(ug -> {
            // Each assignment's user is reloaded by id, so the group refers to a Usuario loaded in
            // this persistence context rather than the one passed in with the group. The
            // coordinator flag is carried over unchanged.
            final Usuario usuario = entityManager.find(Usuario.class, ug.getUsuario().getId());
            grupo.addUsuario(usuario, ug.isCoordinador());
        });
        // Persiste el grupo
        entityManager.persist(grupo);
    }
}
