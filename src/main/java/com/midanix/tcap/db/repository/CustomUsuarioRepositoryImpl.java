/*
 * Implements the user operations with the JPA Criteria API and JPQL on the injected EntityManager.
 * The two list methods use the same filter and ordering, and differ only in whether group columns
 * are joined in. Each navigation method runs an ordered query that fetches users with their groups
 * and keeps the first result. saveUsuario reattaches each group by id before persisting.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Grupo_;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.entity.UsuarioGrupo;
import com.midanix.tcap.db.entity.UsuarioGrupo_;
import com.midanix.tcap.db.entity.Usuario_;
import com.midanix.tcap.db.repository.dto.UsuarioDto;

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
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

import org.springframework.transaction.annotation.Transactional;

public class CustomUsuarioRepositoryImpl implements CustomUsuarioRepository {

	// =============================== ATRIBUTOS ===============================

	@PersistenceContext
	private EntityManager entityManager;


	// ============================== MÉTODOS ==================================


	@Override
	public List<UsuarioDto> findUsuarios(
		final String nombre,
		final String codigoDesde,
		final String codigoHasta
	) {
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();

		CriteriaQuery<UsuarioDto> query = builder.createQuery(UsuarioDto.class);
		Root<Usuario> root = query.from(Usuario.class);
		// construct builds each result by calling a UsuarioDto constructor with id, codigo and
		// nombre in that order, so this order must match that constructor.
		query.select(builder.construct(
			UsuarioDto.class,
			new Selection[]{
				root.get(Usuario_.id),
				root.get(Usuario_.codigo),
				root.get(Usuario_.nombre)
			}
		));

		// The name argument goes between % wildcards as given and is compared with the lower-cased
		// column. between is inclusive and compares strings, so desde A and hasta C keep codigo
		// B12 and C but drop C1.
		query.where(builder.and(
			builder.like(builder.lower(root.get(Usuario_.nombre)), "%" + nombre + "%"),
			builder.between(root.get(Usuario_.codigo), codigoDesde, codigoHasta)
		));

		query.orderBy(new Order[]{builder.asc(root.get(Usuario_.codigo))});

		return entityManager.createQuery(query).getResultList();
	}

	@Override
	public List<UsuarioDto> findUsuariosGrupos(
		final String nombre,
		final String codigoDesde,
		final String codigoHasta
	) {
		CriteriaBuilder builder = entityManager.getCriteriaBuilder();

		CriteriaQuery<UsuarioDto> query = builder.createQuery(UsuarioDto.class);
		Root<Usuario> root = query.from(Usuario.class);
		// Left joins keep users without groups. Each user-group link yields one row, so a user in
		// three groups gives three DTOs and a user in none gives one with null group fields.
		Join<Usuario, UsuarioGrupo> usuarioGrupoJoin = root.join(Usuario_.grupos, JoinType.LEFT);
		Join<UsuarioGrupo, Grupo> grupoJoin = usuarioGrupoJoin.join(UsuarioGrupo_.grupo, JoinType.LEFT);

		query.select(builder.construct(
			UsuarioDto.class,
			new Selection[]{
				root.get(Usuario_.id),
				root.get(Usuario_.codigo),
				root.get(Usuario_.nombre),

				grupoJoin.get(Grupo_.id),
				grupoJoin.get(Grupo_.codigo),
				grupoJoin.get(Grupo_.nombre),
				usuarioGrupoJoin.get(UsuarioGrupo_.coordinador)
			}
		));

		query.where(builder.and(
			builder.like(builder.lower(root.get(Usuario_.nombre)), "%" + nombre + "%"),
			builder.between(root.get(Usuario_.codigo), codigoDesde, codigoHasta)
		));

		query.orderBy(new Order[]{builder.asc(root.get(Usuario_.codigo))});

		return entityManager.createQuery(query).getResultList();
	}


	@Override
	public Optional<Usuario> findFirst() {
		//language=HQL
		String query = "" +
			"         SELECT u\n" +
			"           FROM Usuario u\n" +
			"LEFT JOIN FETCH u.grupos r\n" +
			"LEFT JOIN FETCH r.grupo g\n" +
			"       ORDER BY u.codigo\n" +
			"";
		return entityManager.createQuery(query, Usuario.class).getResultStream().findFirst();
	}

	/**
	 * Returns the user with the highest codigo strictly below the given one. For codes A, B, C and
	 * codigo B the result is A; for codigo A it is empty.
	 */
	@Override
	public Optional<Usuario> findPrevious(final String codigo) {
		//language=HQL
		String query = "" +
			"         SELECT u\n" +
			"           FROM Usuario u\n" +
			"LEFT JOIN FETCH u.grupos r\n" +
			"LEFT JOIN FETCH r.grupo g\n" +
			"          WHERE u.codigo < :codigo\n" +
			"       ORDER BY u.codigo DESC\n" +
			"";
		return entityManager.createQuery(query, Usuario.class)
			.setParameter("codigo", codigo)
			.getResultStream()
			.findFirst();
	}

	/**
	 * Mirror of findPrevious: returns the lowest codigo strictly above the given one, and is empty
	 * past the last user.
	 */
	@Override
	public Optional<Usuario> findNext(final String codigo) {
		//language=HQL
		String query = "" +
			"         SELECT u\n" +
			"           FROM Usuario u\n" +
			"LEFT JOIN FETCH u.grupos r\n" +
			"LEFT JOIN FETCH r.grupo g\n" +
			"          WHERE u.codigo > :codigo\n" +
			"       ORDER BY u.codigo\n" +
			"";
		return entityManager.createQuery(query, Usuario.class)
			.setParameter("codigo", codigo)
			.getResultStream()
			.findFirst();
	}

	@Override
	public Optional<Usuario> findLast() {
		//language=HQL
		String query = "" +
			"         SELECT u\n" +
			"           FROM Usuario u\n" +
			"LEFT JOIN FETCH u.grupos r\n" +
			"LEFT JOIN FETCH r.grupo g\n" +
			"       ORDER BY u.codigo DESC\n" +
			"";
		return entityManager.createQuery(query, Usuario.class).getResultStream().findFirst();
	}

	/**
	 * The links are copied before clearing because addGrupo refills the same collection. Each
	 * Grupo is reloaded by id through find so the new link points at a managed entity, and the
	 * coordinator flag is carried over. Links equal under UsuarioGrupo's equals collapse to one in
	 * the HashSet.
	 */
	@Transactional
	@Override
	public void saveUsuario(final Usuario usuario) {
		Set<UsuarioGrupo> usuariosGrupos = new HashSet<>(usuario.getGrupos());
		usuario.getGrupos().clear();
		usuariosGrupos.forEach(ug -> {
			Grupo grupo = entityManager.find(Grupo.class, ug.getGrupo().getId());
			usuario.addGrupo(grupo, ug.isCoordinador());
		});
		entityManager.persist(usuario);
	}

}
