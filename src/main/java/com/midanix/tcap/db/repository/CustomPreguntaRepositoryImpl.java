/*
 * Implements the question repository's hand-written queries through one injected EntityManager:
 * stepping through a topic's questions, a filtered search, preview building, import and export,
 * saving, and Envers revision history. Search and preview return DTOs and PreguntaFindValue rows
 * for the GUI, and read display settings and the user's group from the UserData singleton. Import
 * turns a PreguntaImporter entry into an unsaved Pregunta. savePregunta then re-attaches that
 * question's topics and labels and persists it. Export runs exportar, then preparar, which runs
 * one of three projection queries and folds the rows into one String array per question; the
 * ImportExporter then writes them as GIFT, CSV or text.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.NotImplementedException;
import com.midanix.base.tool.FileMisc;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Asignatura_;
import com.midanix.tcap.db.entity.AuditRevisionEntity;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.entity.Centro_;
import com.midanix.tcap.db.entity.Criterio;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Curso_;
import com.midanix.tcap.db.entity.Etiqueta;
import com.midanix.tcap.db.entity.Etiqueta_;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Grupo_;
import com.midanix.tcap.db.entity.Pregunta;
import com.midanix.tcap.db.entity.PreguntaIdioma;
import com.midanix.tcap.db.entity.PreguntaIdioma_;
import com.midanix.tcap.db.entity.PreguntaTema;
import com.midanix.tcap.db.entity.PreguntaTema_;
import com.midanix.tcap.db.entity.Pregunta_;
import com.midanix.tcap.db.entity.Respuesta;
import com.midanix.tcap.db.entity.RespuestaIdioma;
import com.midanix.tcap.db.entity.RespuestaIdioma_;
import com.midanix.tcap.db.entity.Respuesta_;
import com.midanix.tcap.db.entity.Tema;
import com.midanix.tcap.db.entity.Tema_;
import com.midanix.tcap.db.entity.image.PreguntaImagen;
import com.midanix.tcap.db.entity.image.RespuestaImagen;
import com.midanix.tcap.db.repository.dto.IdDto;
import com.midanix.tcap.db.repository.dto.PreguntaAuditDto;
import com.midanix.tcap.db.repository.dto.PreguntaDatosDto;
import com.midanix.tcap.db.repository.dto.PreguntaDto;
import com.midanix.tcap.db.repository.dto.PreguntaExportarDto;
import com.midanix.tcap.db.type.TipoPregunta;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.tools.ImportExporter;
import com.midanix.tcap.gui.tools.PreguntaFindValue;
import com.midanix.tcap.gui.tools.PreguntaImporter;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import net.atlanticbb.tantlinger.shef.HTMLEditorPane;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.RevisionType;
import org.hibernate.envers.query.AuditEntity;
import org.hibernate.envers.query.AuditQuery;
import org.springframework.transaction.annotation.Transactional;

public class CustomPreguntaRepositoryImpl implements CustomPreguntaRepository
{

	/**
	 * Injected persistence context, used by every query in this class.
	 */
	@PersistenceContext
	private EntityManager entityManager;

	/**
	 * Navigation order within a topic is tipo descending, then id ascending, and the first row of
	 * that order is the first question. The result is an empty Optional when the topic has no
	 * questions.
	 */
	@Override
	public Optional<IdDto> findFirstId(
		final Long idTema)
	{
		return entityManager
			.createQuery(
				"    SELECT new com.midanix.tcap.db.repository.dto.IdDto (p.id)\n"
					+ "      FROM Pregunta p\n"
					+ "INNER JOIN p.temas t\n"
					+ "     WHERE t.tema.id = :idTema\n"
					+ "  ORDER BY p.tipo DESC, p.id\n",
				IdDto.class)
			.setParameter(
				"idTema",
				idTema)
			.getResultStream()
			.findFirst();
	}

	/**
	 * The previous question is the nearest one before (tipo, idPregunta) in navigation order:
	 * either a greater tipo, or the same tipo with a smaller id. Sorting the reverse way puts that
	 * nearest one first. For example, with same-type ids 3, 7 and 9 and idPregunta 7, the same
	 * tipo is the smallest candidate tipo, so the result is 3.
	 */
	@Override
	public Optional<IdDto> findPreviousId(
		final Long idTema,
		final Long idPregunta,
		final TipoPregunta tipo)
	{
		return entityManager
			.createQuery(
				"    SELECT new com.midanix.tcap.db.repository.dto.IdDto (p.id)\n"
					+ "      FROM Pregunta p\n"
					+ "INNER JOIN p.temas t\n"
					+ "     WHERE t.tema.id = :idTema\n"
					+ "       AND (p.tipo > :tipo OR (p.tipo = :tipo AND p.id < :idPregunta))\n"
					+ "  ORDER BY p.tipo, p.id DESC\n",
				IdDto.class)
			.setParameter(
				"idTema",
				idTema)
			.setParameter(
				"idPregunta",
				idPregunta)
			.setParameter(
				"tipo",
				tipo)
			.getResultStream()
			.findFirst();
	}

	/**
	 * Mirror of findPreviousId: it matches a smaller tipo, or the same tipo with a greater id,
	 * sorted in navigation order. With ids 3, 7 and 9 and idPregunta 7, it returns 9. After 9 it
	 * moves to the lowest id of the next lower tipo.
	 */
	@Override
	public Optional<IdDto> findNextId(
		final Long idTema,
		final Long idPregunta,
		final TipoPregunta tipo)
	{
		return entityManager
			.createQuery(
				"    SELECT new com.midanix.tcap.db.repository.dto.IdDto (p.id)\n"
					+ "      FROM Pregunta p\n"
					+ "INNER JOIN p.temas t\n"
					+ "     WHERE t.tema.id = :idTema\n"
					+ "       AND (p.tipo < :tipo OR (p.tipo = :tipo AND p.id > :idPregunta))\n"
					+ "  ORDER BY p.tipo DESC, p.id\n",
				IdDto.class)
			.setParameter(
				"idTema",
				idTema)
			.setParameter(
				"idPregunta",
				idPregunta)
			.setParameter(
				"tipo",
				tipo)
			.getResultStream()
			.findFirst();
	}

	/**
	 * The last question in navigation order, found by sorting in reverse and taking the first row.
	 */
	@Override
	public Optional<IdDto> findLastId(
		final Long idTema)
	{
		return entityManager
			.createQuery(
				"    SELECT new com.midanix.tcap.db.repository.dto.IdDto (p.id)\n"
					+ "      FROM Pregunta p\n"
					+ "INNER JOIN p.temas t\n"
					+ "     WHERE t.tema.id = :idTema\n"
					+ "  ORDER BY p.tipo, p.id DESC\n",
				IdDto.class)
			.setParameter(
				"idTema",
				idTema)
			.getResultStream()
			.findFirst();
	}

	/**
	 * Builds a Criteria query that gives one row per question and topic, with the question's
	 * answer count. When idioma is null the root is Pregunta with its Respuesta rows. Otherwise
	 * the root is PreguntaIdioma, joined to its Pregunta for type, difficulty, notes, topics and
	 * labels, while question text, language and answers come from the translation. Each null or
	 * blank filter is skipped.
	 */
	@Override
	public List<PreguntaDto> findPreguntasBusqueda(
		final Long idCentro,
		final Long idAsignatura,
		final Long idCurso,
		final Long idTema,
		final TipoPregunta tipo,
		final String idioma,
		final Integer dificultadDesde,
		final Integer dificultadHasta,
		final String palabras,
		final String observaciones,
		final String etiquetas)
	{

		CriteriaBuilder builder = entityManager.getCriteriaBuilder();
		CriteriaQuery<PreguntaDto> query = builder
			.createQuery(PreguntaDto.class);

		Root<Pregunta> root = null;
		Root<PreguntaIdioma> rootIdioma = null;
		Join<PreguntaIdioma, Pregunta> preguntaJoin = null;
		Join<Pregunta, Respuesta> respuestaJoin = null;
		Join<PreguntaIdioma, RespuestaIdioma> respuestaIdiomaJoin = null;

		Join<Pregunta, PreguntaTema> preguntaTemaJoin;
		Join<Pregunta, Etiqueta> etiquetaJoin;

		// Every later branch is chosen by whether idioma is null. root and respuestaJoin are set
		// only on the null side; rootIdioma, preguntaJoin and respuestaIdiomaJoin only on the
		// other. Each later ternary must therefore test the same condition.
		if (idioma == null)
		{
			root = query.from(Pregunta.class);

			preguntaTemaJoin =
				root.join(Pregunta_.temas, JoinType.INNER);
			// LEFT joins keep questions that have no labels or no answers. The topic join is
			// INNER, so a question in no topic is never returned.
			etiquetaJoin =
				root.join(Pregunta_.etiquetas, JoinType.LEFT);
			respuestaJoin =
				root.join(Pregunta_.respuestas, JoinType.LEFT);
		}
		else
		{
			rootIdioma =
				query.from(PreguntaIdioma.class);
			preguntaJoin = rootIdioma
				.join(PreguntaIdioma_.pregunta, JoinType.INNER);

			preguntaTemaJoin = preguntaJoin
				.join(Pregunta_.temas, JoinType.INNER);

			etiquetaJoin = preguntaJoin
				.join(Pregunta_.etiquetas, JoinType.LEFT);

			respuestaIdiomaJoin = rootIdioma
				.join(PreguntaIdioma_.respuestas, JoinType.LEFT);
		}

		// The chain topic, course, subject, centre is all INNER joins, so only questions under a
		// complete hierarchy are returned.
		Join<PreguntaTema, Tema> temaJoin = preguntaTemaJoin
			.join(PreguntaTema_.tema, JoinType.INNER);

		Join<Tema, Curso> cursoJoin =
			temaJoin.join(Tema_.curso, JoinType.INNER);

		Join<Curso, Asignatura> asignaturaJoin = cursoJoin
			.join(Curso_.asignatura, JoinType.INNER);

		Join<Asignatura, Centro> centroJoin = asignaturaJoin
			.join(Asignatura_.centro, JoinType.INNER);

		// The argument order must match a PreguntaDto constructor. The last argument is the
		// distinct answer count per group, which relies on the groupBy below.
		query.select(builder.construct(
			PreguntaDto.class,

			// Pregunta_:
			idioma == null
				? root.get(Pregunta_.id)
				: preguntaJoin.get(Pregunta_.id),

			idioma == null
				? root.get(Pregunta_.cuestion)
				: rootIdioma.get(PreguntaIdioma_.cuestion),

			idioma == null
				? root.get(Pregunta_.idioma)
				: rootIdioma.get(PreguntaIdioma_.idioma),

			idioma == null
				? root.get(Pregunta_.observaciones)
				: preguntaJoin
				.get(Pregunta_.observaciones),

			idioma == null
				? root.get(Pregunta_.dificultad)
				: preguntaJoin
				.get(Pregunta_.dificultad),

			idioma == null
				? root.get(Pregunta_.tipo)
				: preguntaJoin.get(Pregunta_.tipo),

			// Tema_:
			temaJoin.get(Tema_.id),
			temaJoin.get(Tema_.capitulo),
			temaJoin.get(Tema_.titulo),

			// Curso_:
			cursoJoin.get(Curso_.id),
			cursoJoin.get(Curso_.codigo),

			// Asignatura_:
			asignaturaJoin.get(Asignatura_.id),
			asignaturaJoin.get(Asignatura_.codigo),
			asignaturaJoin.get(Asignatura_.nombre),

			// Centro_:
			centroJoin.get(Centro_.id),
			centroJoin.get(Centro_.codigo),
			centroJoin.get(Centro_.nombre),

			// respuestas:
			builder.countDistinct(
				idioma == null
					? respuestaJoin.get(Respuesta_.id)
					: respuestaIdiomaJoin.get(RespuestaIdioma_.id))

		));

		query.distinct(true);

		List<Predicate> predicates =
			new ArrayList<Predicate>();

		// Without a centre, results are limited to courses of the logged-in user's group, taken
		// from UserData. With a centre, the centre id alone limits them.
		if (idCentro == null)
		{
			Join<Curso, Grupo> grupoJoin =
				cursoJoin.join(Curso_.grupo, JoinType.INNER);

			predicates.add(builder.equal(
				grupoJoin.get(Grupo_.id),
				UserData.getInstance().getGrupo().getId()));
		}
		else
		{
			predicates.add(builder.equal(
				centroJoin.get(Centro_.id),
				idCentro));
		}

		if (idAsignatura != null)
		{
			predicates.add(builder.equal(
				asignaturaJoin.get(Asignatura_.id),
				idAsignatura));
		}

		if (idCurso != null)
		{
			predicates.add(builder.equal(
				cursoJoin.get(Curso_.id),
				idCurso));
		}

		if (idTema != null)
		{
			predicates.add(builder.equal(
				temaJoin.get(Tema_.id),
				idTema));
		}

		if (tipo != null)
		{
			predicates.add(builder.equal(
				idioma == null
					? root.get(Pregunta_.tipo)
					: preguntaJoin.get(Pregunta_.tipo),
				tipo));
		}

		if (idioma != null)
		{
			predicates.add(builder.equal(
				rootIdioma.get(PreguntaIdioma_.idioma),
				idioma));
		}

		if (dificultadDesde != null)
		{
			predicates.add(builder.greaterThanOrEqualTo(
				idioma == null
					? root.get(Pregunta_.dificultad)
					: preguntaJoin.get(Pregunta_.dificultad),
				dificultadDesde));
		}

		if (dificultadHasta != null)
		{
			predicates.add(builder.lessThanOrEqualTo(
				idioma == null
					? root.get(Pregunta_.dificultad)
					: preguntaJoin.get(Pregunta_.dificultad),
				dificultadHasta));
		}

		// builder.disjunction() is a false predicate, so OR-ing terms onto it leaves just the OR
		// of those terms. Labels are compared with like but with no % added, so each label from
		// Etiqueta.convertToSet must match a stored name as a whole, ignoring case.
		if (StringUtils.isNotBlank(etiquetas))
		{
			Predicate disjunction = builder.disjunction();
			for (Etiqueta aux : Etiqueta.convertToSet(etiquetas))
			{
				disjunction = builder.or(
					disjunction,
					builder.like(
						builder.lower(etiquetaJoin.get(Etiqueta_.nombre)),
						aux.getNombre().toLowerCase()));
			}
			predicates.add(disjunction);
		}

		if (StringUtils.isNotBlank(palabras))
		{
			Predicate disjunction = builder.disjunction();
			// Splitting on single spaces gives empty tokens for repeated spaces, and those are
			// skipped. A question matches if any word appears, ignoring case, in its text or in
			// any of its answer texts. For example, "suma resta" finds text containing either
			// word.
			for (String aux : palabras.split(" "))
			{
				if (aux.trim().length() > 0)
				{
					if (idioma == null)
					{
						disjunction = builder.or(
							disjunction,
							builder.like(
								builder.lower(root.get(Pregunta_.cuestion)),
								"%" + aux.trim().toLowerCase() + "%"),
							builder.like(
								builder.lower(respuestaJoin.get(Respuesta_.texto)),
								"%" + aux.trim().toLowerCase() + "%"));
					}
					else
					{
						disjunction = builder.or(
							disjunction,
							builder.like(
								builder
									.lower(rootIdioma.get(PreguntaIdioma_.cuestion)),
								"%" + aux.trim().toLowerCase() + "%"),
							builder.like(
								builder.lower(
									respuestaIdiomaJoin.get(RespuestaIdioma_.texto)),
								"%" + aux.trim().toLowerCase() + "%"));
					}
				}
			}
			predicates.add(disjunction);
		}

		if (StringUtils.isNotBlank(observaciones))
		{
			Predicate disjunction = builder.disjunction();
			// Note words are OR-ed the same way. They are matched against the base Pregunta notes
			// even when searching a translation.
			for (String aux : observaciones.split(" "))
			{
				if (aux.trim().length() > 0)
				{
					disjunction = builder.or(
						disjunction,
						builder.like(
							builder.lower(
								idioma == null
									? root.get(Pregunta_.observaciones)
									: preguntaJoin
									.get(Pregunta_.observaciones)),
							"%" + aux.trim().toLowerCase() + "%"));

				}
			}
			predicates.add(disjunction);
		}

		query.where(predicates.stream().toArray(Predicate[]::new));

		// orden campos:
		List<Order> listaOrden =
			new ArrayList<Order>();

		// Rows are sorted by centre code, subject code, course code, chapter and the question's
		// position in the topic. Within that, they follow the navigation order of tipo descending,
		// then id ascending.
		listaOrden.add(builder.asc(centroJoin.get(Centro_.codigo)));
		listaOrden
			.add(builder.asc(asignaturaJoin.get(Asignatura_.codigo)));
		listaOrden.add(builder.asc(cursoJoin.get(Curso_.codigo)));
		listaOrden.add(builder.asc(temaJoin.get(Tema_.capitulo)));
		listaOrden
			.add(builder.asc(preguntaTemaJoin.get(PreguntaTema_.orden)));

		listaOrden.add(builder.desc(
			idioma == null
				? root.get(Pregunta_.tipo)
				: preguntaJoin.get(Pregunta_.tipo)));

		listaOrden.add(builder.asc(
			idioma == null
				? root.get(Pregunta_.id)
				: preguntaJoin.get(Pregunta_.id)));

		query.orderBy(listaOrden);

		// group by:
		query.groupBy(
			idioma == null
				? root.get(Pregunta_.id)
				: preguntaJoin.get(Pregunta_.id),
			preguntaTemaJoin.get(PreguntaTema_.tema));

		// The groupBy set just above, on question id and topic, collapses the rows multiplied by
		// the label and answer joins. A question in two topics therefore yields two rows, each
		// with its own answer count.
		return entityManager.createQuery(query)
			.getResultList();

	}

	@Override
	public List<PreguntaFindValue> previsualizar(
		final Pregunta pre)
	{
		// Previews a single question, numbered 1.
		return previsualizarPreguntas(Arrays.asList(pre));
	}

	@Override
	public List<PreguntaFindValue> previsualizar(
		final Map<Long, PreguntaFindValue> preguntas)
	{
		List<Pregunta> sinRepeticion =
			new ArrayList<Pregunta>();

		// The id set is copied so that ids can be removed as they are met. A question returned
		// twice is then added only once.
		Set<Long> keySet = new HashSet<>(preguntas.keySet());

		// Fetch joins load the images and answers together with the questions. The result order is
		// not the caller's order, so the list is sorted afterwards.
		List<Pregunta> aux =
			entityManager.createQuery(
				" SELECT DISTINCT p\n"
					+ "           FROM Pregunta p\n"
					+ "LEFT JOIN FETCH p.imagen i\n"
					+ "LEFT JOIN FETCH p.respuestas r\n"
					+ "LEFT JOIN FETCH r.imagen m\n"
					+ "          WHERE p.id IN :ids\n",
				Pregunta.class)
				.setParameter("ids", keySet)
				.getResultList();

		for (Pregunta pre : aux)
		{
			if (keySet.contains(pre.getId()))
			{
				keySet.remove(pre.getId());
				// When orden is set, the comparison value becomes 100 plus orden; for example,
				// orden 5 gives "105". Questions without an orden keep their own value, and
				// Collections.sort then applies Pregunta's natural ordering.
				if (preguntas.get(pre.getId()).getOrden() != null)
				{
					pre.setComparable(
						String.valueOf(100l + preguntas.get(pre.getId()).getOrden()));
				}
				sinRepeticion.add(pre);
			}
		}

		Collections.sort(sinRepeticion);

		return previsualizarPreguntas(sinRepeticion);
	}

	/**
	 * Flattens questions into preview rows. Each question row, numbered from 1, is followed by one
	 * row per answer, lettered from a. For example, two questions with three answers each give
	 * rows 1, a, b, c, 2, a, b, c. The column layout, bold setting and resolution come from
	 * UserData.
	 */
	private List<PreguntaFindValue> previsualizarPreguntas(
		final List<Pregunta> preguntas)
	{
		List<PreguntaFindValue> lista =
			new ArrayList<PreguntaFindValue>();

		PreguntaFindValue aux;

		int i = 1;

		boolean doble =
			UserData.getInstance().isDobleColumna();

		for (Pregunta pre : preguntas)
		{
			aux = new PreguntaFindValue();
			aux.setId(pre.getId());
			aux.setNumPregunta(i++);
			// The question's criterion scores are passed to formatCuestion; the value is null when
			// there are none.
			List<BigDecimal> puntuaciones =
				pre.getCriterios() == null || pre.getCriterios().isEmpty()
					? null
					: pre.getCriterios().stream()
						.map(Criterio::getPuntuacion)
						.collect(Collectors.toList());

			// The text "#onlyImage" marks a question that is only its image, so no text is set.
			if ("#onlyImage".equals(pre.getCuestion()))
			{
				aux.setCuestion(null);
			}
			else
			{
				if (pre.isLatex())
				{
					try
					{
						// If rendering the LaTeX as SVG throws, the question falls back to
						// formatted plain text.
						aux.setFormulaSvg(pre.getCuestion(),
							doble
								? TCapMisc.Banda.PREGUNTA_DOBLE
								: TCapMisc.Banda.PREGUNTA_NORMAL);
					}
					catch (Exception e)
					{
						aux.setCuestion(TCapMisc.formatCuestion(pre.getCuestion(),
							UserData.getInstance().isNegrita(),
							puntuaciones));
					}
				}
				else
				{
					aux.setCuestion(TCapMisc.formatCuestion(pre.getCuestion(),
						UserData.getInstance().isNegrita(),
						puntuaciones));
				}
			}

			if (pre.getImagen() != null)
			{
				aux.setImagen(FileMisc.adapt(
					pre.getImagen().getImagenIcon(),
					UserData.getInstance().getResolucion(),
					UserData.getInstance().isDobleColumna()
						? TCapMisc.Banda.PREGUNTA_DOBLE.ancho
						: TCapMisc.Banda.PREGUNTA_NORMAL.ancho,
					true));
			}

			lista.add(aux);

			// Letters restart at a for each question and follow the order of
			// getRespuestasOrdenadas.
			Character letra = 'a';
			for (Respuesta res : pre.getRespuestasOrdenadas())
			{
				aux = new PreguntaFindValue();
				aux.setId(res.getId());
				aux.setLetra(String.valueOf(letra++));

				if ("#onlyImage".equals(res.getTexto()))
				{
					aux.setCuestion(null);
				}
				else
				{
					if (res.isLatex())
					{
						aux.setFormulaSvg(res.getTexto(),
							doble
								? TCapMisc.Banda.RESPUESTA_DOBLE
								: TCapMisc.Banda.RESPUESTA_NORMAL);
					}
					else
					{
						aux.setRespuesta(res.getTexto());
					}
				}

				if (res.getImagen() != null)
				{
					// The image is scaled to the band width for the column layout. The last
					// argument is false for answers and true for questions.
					aux.setImagen(FileMisc.adapt(
						res.getImagen()
							.getImagenIcon(),
						UserData.getInstance().getResolucion(),
						UserData.getInstance().isDobleColumna()
							? TCapMisc.Banda.RESPUESTA_DOBLE.ancho
							: TCapMisc.Banda.RESPUESTA_NORMAL.ancho,
						false));
				}

				lista.add(aux);

			}

		}

		return lista;

	}

	/**
	 * Builds a Pregunta from one importer entry, placed at orden within tema, without persisting
	 * it. Only TEST and DESARROLLO are accepted, and DESARROLLO questions get no answers.
	 */
	@Override
	public Pregunta importar(
		final PreguntaImporter importer,
		final TipoPregunta tipo,
		final Tema tema,
		final int orden,
		final String idioma,
		final boolean barajarRespuestas)
	{
		// Indexes into each answer array: 0 holds the correct mark and 1 holds the text.
		int CORRECTA = 0;
		int RES_TEXTO = 1;

		Pregunta pre;
		Respuesta res = null;

		// The editor pane is used only for convertText on the question and answer texts.
		HTMLEditorPane htmlEditorPane = new HTMLEditorPane();

		// Difficulty arrives on a 1 to 10 scale. Null becomes 5 and values outside the range are
		// clamped; for example, 14 becomes 10 and 0 becomes 1.
		if (importer.getValorDificultad() == null)
		{
			importer.setValorDificultad(5);
		}
		else
		{
			if (importer.getValorDificultad() > 10)
			{
				importer.setValorDificultad(10);
			}
			else if (importer.getValorDificultad() < 1)
			{
				importer.setValorDificultad(1);
			}
		}

		pre = new Pregunta();
		pre.setIdioma(idioma);
		pre.setTipo(tipo);
		// Difficulty is stored zero-based, so 1 to 10 becomes 0 to 9. preparar adds the 1 back on
		// export.
		pre.setDificultad(importer.getValorDificultad() - 1);
		pre.setCuestion(
			htmlEditorPane.convertText(importer.getPregunta()));
		pre.setLatex(importer.getLatex());

		pre.addTema(tema, orden);

		if (importer.getImagen() != null)
		{
			pre.addImagen(
				new PreguntaImagen(importer.getImagen()));
		}

		if (tipo == TipoPregunta.TEST)
		{
			if (importer.getRespuestas() != null &&
				importer.getRespuestas().size() > 0)
			{
				// Answers whose raw text was already seen are skipped. Only the first of several
				// equal texts is kept, taken in the key iteration order.
				Set<String> respuestas =
					new HashSet<String>();
				for (Integer key : importer.getRespuestas()
					.keySet())
				{
					if (respuestas
						.add(importer.getRespuestas().get(key)[RES_TEXTO]))
					{
						res = new Respuesta();
						// Only the exact mark "A+" makes an answer correct.
						res.setCorrecta("A+".equals(importer
							.getRespuestas().get(key)
							[CORRECTA]));
						res.setLatex(importer.getRespuestaLatex()
							.get(key));
						res.setTexto(htmlEditorPane.convertText(
							importer.getRespuestas().get(key)[RES_TEXTO]));
						// An answer with an image but blank text gets "#onlyImage", the marker the
						// preview reads as image only.
						if (importer.getRespuestaImagen().get(key) != null)
						{
							res.addImagen(new RespuestaImagen(
								importer.getRespuestaImagen().get(key),
								importer.getRespuestaImagen().get(key)));

							if (res.getTexto().trim().length() == 0)
							{
								res.setTexto("#onlyImage");
							}
						}
						// The map key becomes the answer's order.
						res.setOrden(key);
						res.setPregunta(pre);
						pre.addRespuesta(res);
					}
				}
			}
		}
		else if (tipo != TipoPregunta.DESARROLLO)
		{
			throw new NotImplementedException("tipo", tipo);
		}

		// Labels are looked up by name. An existing label is reused; otherwise the new, unsaved
		// label is attached.
		for (Etiqueta etiqueta : Etiqueta
			.convertToSet(importer.getEtiquetas()))
		{
			Etiqueta aux = entityManager.find(Etiqueta.class,
				etiqueta.getNombre());

			pre.addEtiqueta(aux == null ? etiqueta : aux);
		}

		// Shuffling renumbers orden from 0 in the new order, replacing the map keys. The answers
		// are removed and re-added so the question holds them in that order.
		if (barajarRespuestas)
		{
			ArrayList<Respuesta> respuestasBarajadas =
				new ArrayList<Respuesta>(pre.getRespuestas());
			Collections.shuffle(respuestasBarajadas);
			pre.removeAllRespuestas();

			int i = 0;
			for (Respuesta r : respuestasBarajadas)
			{
				r.setOrden(i++);
				pre.addRespuesta(r);
			}
		}
		return pre;
	}

	/**
	 * Hands one String array per question to the exporter, then runs the writer for the chosen
	 * format. I/O errors are wrapped in InfrastructureException, and any format other than GIFT,
	 * CSV or TXT throws NotImplementedException.
	 */
	@Override
	public void exportar(
		final String idioma,
		final List<PreguntaDatosDto> dtos,
		final ImportExporter exportador,
		final TipoPregunta tipo,
		final TCapMisc.Formato formato,
		final String imagenes)
	{
		List<String[]> lista =
			preparar(
				idioma,
				dtos,
				exportador.isImageQ(),
				exportador.isImageA(),
				imagenes,
				tipo,
				formato);

		exportador.setDetailEntries(lista);

		switch (formato)
		{
			case GIFT:
				try
				{
					exportador.runExporterGIFT();
					break;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					throw new InfrastructureException(e);
				}
			case CSV:
				try
				{
					// The CSV header has 13 columns: question, labels, difficulty and ten answer
					// columns.
					String[] cabecera = new String[13];

					cabecera[0] = "pregunta";
					cabecera[1] = "etiquetas";
					cabecera[2] = "dificultad";

					for (int i = 3; i < 13; i++)
					{
						cabecera[i] = "respuesta";
					}

					exportador.setHeadEntries(cabecera);
					exportador.runExporterCSV();
					break;
				}
				catch (IOException e)
				{
					throw new InfrastructureException(e);
				}
			case TXT:
				try
				{
					exportador.runExporterTxt();
					break;
				}
				catch (IOException e)
				{
					throw new InfrastructureException(e);
				}
			default:
				throw new NotImplementedException();
		}
	}

	/**
	 * Each row holds the question text, its labels, a difficulty from 1 to 10 and an optional
	 * image path. For TEST it then holds one entry per answer, each optionally followed by an
	 * image path. For example, a GIFT export without images of a question with answers "right" and
	 * "wrong" gives [text, labels, "6", "=right", "~wrong"].
	 */
	private List<String[]> preparar(
		final String idioma,
		final List<PreguntaDatosDto> dtos,
		final boolean imagenPregunta,
		final boolean imagenRespuesta,
		final String imagenes,
		final TipoPregunta tipo,
		final TCapMisc.Formato formato)
	{
		// A set, so an id passed twice is queried once.
		Set<Long> ids = new HashSet<Long>();
		List<String[]> datosExportacion = new ArrayList<String[]>();
		List<String> linea = new ArrayList<String>();

		for (PreguntaDatosDto dto : dtos)
		{
			ids.add(dto.getId());
		}

		String consulta;

		if (tipo == TipoPregunta.DESARROLLO)
		{
			consulta =
				"     SELECT new com.midanix.tcap.db.repository.dto.PreguntaExportarDto (\n"
					+ "     p.id, p.cuestion, p.latex, p.dificultad, i.imagen, i.original)\n"
					+ "     FROM Pregunta p\n"
					+ "LEFT JOIN p.imagen i\n"
					+ "    WHERE p.id IN :ids\n"
					+ " ORDER BY p.id\n";
		}
		else if (idioma == null)
		{
			consulta =
				"     SELECT new com.midanix.tcap.db.repository.dto.PreguntaExportarDto (\n"
					+ "     p.id, p.cuestion, p.latex, p.dificultad, i.imagen, i.original, r.id, r.texto, r.correcta, r.latex,\n"
					+ "     m.imagen, m.original)\n"
					+ "     FROM Pregunta p\n"
					+ "LEFT JOIN p.imagen i\n"
					+ "LEFT JOIN p.respuestas r\n"
					+ "LEFT JOIN r.imagen m\n"
					+ "    WHERE p.id IN :ids\n"
					+ " ORDER BY p.id, r.orden\n";
		}
		else
		{
			// With a language, the ids are PreguntaIdioma ids. Text and answers come from the
			// translation, while the LaTeX flags and difficulty come from the base question. Base
			// answers are matched to translated ones by orden.
			consulta =
				"     SELECT new com.midanix.tcap.db.repository.dto.PreguntaExportarDto (\n"
					+ "     d.id, d.cuestion, p.latex, p.dificultad, i.imagen, i.original, e.id, e.texto, e.correcta,\n"
					+ "     r.latex, m.imagen, m.original)\n"
					+ "     FROM PreguntaIdioma d\n"
					+ "LEFT JOIN d.imagen i\n"
					+ "LEFT JOIN d.respuestas e\n"
					+ "LEFT JOIN e.imagen m\n"
					+ "LEFT JOIN d.pregunta p\n"
					+ "LEFT JOIN p.respuestas r ON r.orden = e.orden\n"
					+ "    WHERE d.id IN :ids\n"
					+ " ORDER BY d.id, e.orden\n";
		}

		List<PreguntaExportarDto> exportarDtos = entityManager
			.createQuery(consulta,
				PreguntaExportarDto.class)
			.setParameter(
				"ids",
				ids)
			.getResultList();

		// The -1 start makes the first row open a new line. Every query sorts by id, which keeps
		// each question's rows adjacent.
		Long id = -1l;

		for (PreguntaExportarDto dto : exportarDtos)
		{
			// A new id closes the previous question's line before the next one starts.
			if (!id.equals(dto.getId()))
			{
				if (linea.size() > 0)
				{
					datosExportacion.add(linea.toArray(new String[0]));
					linea.clear();
				}

				id = dto.getId();
				linea.add(parse(dto.getCuestion(), dto.isLatex()));
				// Labels belong to the base Pregunta, so a translation id is first mapped to it,
				// costing one extra query per translated question.
				linea.add(getEtiquetas(
					idioma == null || tipo == TipoPregunta.DESARROLLO
						? id
						: getIdPregunta(id)));
				linea.add(String.valueOf(dto.getDificultad() + 1));

				if (imagenPregunta)
				{
					linea.add(
						imagenes == null
							? ""
							: getImagen(dto.getImagen(), imagenes, true)
								.toString());
				}
			}

			// Correct answers get "=", and wrong ones get "~" in GIFT and no prefix in other
			// formats.
			if (tipo == TipoPregunta.TEST)
			{
				linea.add(
					(dto.isCorrectaRespuesta()
						? "="
						: formato == TCapMisc.Formato.GIFT
							? "~"
							: "")
						+ parse(dto.getTextoRespuesta(), dto.isLatexRespuesta()));

				if (imagenRespuesta)
				{
					linea.add(
						imagenes == null
							? ""
							: getImagen(
								dto.getImagenRespuesta(),
								imagenes,
								false).toString());
				}
			}
		}

		// The last question's line is closed here, since no following id closes it.
		if (linea.size() > 0)
		{
			datosExportacion.add(linea.toArray(new String[0]));
		}

		return datosExportacion;
	}

	/**
	 * getSingleResult throws when the translation id has no row.
	 */
	private Long getIdPregunta(
		final Long idPreguntaIdioma)
	{
		return entityManager
			.createQuery(
				"SELECT d.pregunta.id FROM PreguntaIdioma d WHERE d.id = :id",
				Long.class)
			.setParameter("id", idPreguntaIdioma)
			.getSingleResult();
	}

	/**
	 * Joins label names with single spaces; the result is an empty string when the question has
	 * none.
	 */
	private String getEtiquetas(
		final Long idPregunta)
	{
		String composicion = "";

		List<String> lista =
			entityManager
				.createQuery(
					"    SELECT e.nombre\n"
						+ "      FROM Pregunta p\n"
						+ "INNER JOIN p.etiquetas e\n"
						+ "     WHERE p.id = :idPregunta\n",
					String.class)
				.setParameter(
					"idPregunta",
					idPregunta)
				.getResultList();

		for (String etiqueta : lista)
		{
			if (composicion.length() == 0)
			{
				composicion = etiqueta;
			}
			else
			{
				composicion += " " + etiqueta;
			}
		}

		return composicion;
	}

	/**
	 * Writes the image to a new temporary file named img…jpg in ruta and returns its absolute
	 * path. Null bytes or an I/O failure give an empty string.
	 */
	private String getImagen(
		final byte[] imagen,
		final String ruta,
		final boolean pregunta)
	{
		if (imagen != null)
		{
			Image img = pregunta
				? new PreguntaImagen(imagen).getImagenIcon().getImage()
				: new RespuestaImagen(imagen).getImagenIcon().getImage();
			// The image is redrawn onto an RGB buffer, without alpha, before it is written as
			// JPEG.
			BufferedImage bi =
				new BufferedImage(img.getWidth(null), img.getHeight(null),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = bi.createGraphics();
			g2.drawImage(img, 0, 0, null);
			g2.dispose();
			try
			{
				File fichero =
					File.createTempFile("img",
						".jpg",
						new File(ruta));
				ImageIO.write(bi, "jpg", fichero);
				return fichero.getAbsolutePath();
			}
			catch (IOException e)
			{
				return "";
			}
		}
		else
		{
			return "";
		}
	}

	/**
	 * LaTeX text is prefixed with ImportExporter.ES_LATEX so the exported entry is marked as
	 * LaTeX.
	 */
	private String parse(
		final String pregunta,
		final Boolean latex)
	{
		if (latex)
		{
			return ImportExporter.ES_LATEX + pregunta;
		}
		else
		{
			return pregunta;
		}
	}

	/**
	 * In one transaction, replaces the question's topics and labels with managed entities, then
	 * persists the question. Topics are found by id and keep their order. Labels are found by
	 * name, and a new label is built when none exists.
	 */
	@Override
	@Transactional
	public void savePregunta(
		final Pregunta pregunta)
	{
		// Recuperamos los Temas de presistencia:
		Set<PreguntaTema> preguntaTemas =
			new HashSet<>(pregunta.getTemas());
		// The topics were copied before this clear, since clearing empties the collection being
		// read; the labels below follow the same pattern.
		pregunta.getTemas().clear();

		preguntaTemas.forEach(pt -> {
			Tema tema = entityManager.find(
				Tema.class, pt.getTema().getId());
			pregunta.addTema(tema, pt.getOrden());
		});

		// Recuperamos las Etiquetas de presistencia:
		Set<Etiqueta> etiquetas =
			new HashSet<>(pregunta.getEtiquetas());
		pregunta.getEtiquetas().clear();

		etiquetas.forEach(e -> {
			Etiqueta etiqueta =
				entityManager.find(Etiqueta.class, e.getNombre());
			pregunta.addEtiqueta(
				etiqueta == null
					? Etiqueta.builder().nombre(e.getNombre()).build()
					: etiqueta);

		});
		entityManager.persist(pregunta);
	}

	/*
	 * Busqueda de Pregunta por id para historico de versiones
	 */
	@Override
	public List<PreguntaAuditDto> findAuditReaderById(
		final Long idPregunta)
	{
		// For each Envers revision of the question, loads its state at that revision. Each state
		// is paired with a new AuditRevisionEntity that holds only the revision number and date;
		// the revision type and changed fields are null.
		AuditReader auditReader =
			AuditReaderFactory.get(entityManager);

		List<PreguntaAuditDto> l =
			new ArrayList<PreguntaAuditDto>();

		List<Number> revisionNumbers =
			auditReader.getRevisions(Pregunta.class, idPregunta);

		for (Number rev : revisionNumbers)
		{
			Pregunta p = auditReader.find(
				Pregunta.class, idPregunta, rev);

			AuditRevisionEntity a = new AuditRevisionEntity();
			a.setTimestamp(auditReader.getRevisionDate(rev));
			// The revision number is cast to Long.
			a.setId((Long)rev);
			PreguntaAuditDto pr = new PreguntaAuditDto(p, a, null, null);

			l.add(pr);
		}
		return l;
	}

	@Override
	public List<PreguntaAuditDto> findAuditReaderByIdx4(
		final Long idPregunta)
	{
		AuditReader auditReader =
			AuditReaderFactory.get(entityManager);
		// A single Envers query returns every revision of the entity with its changes, and the
		// second argument true includes deleted revisions. Each row holds the entity, the revision
		// entity, the RevisionType and the set of changed property names, in that order.
		AuditQuery q =
			auditReader.createQuery()
				.forRevisionsOfEntityWithChanges(Pregunta.class, true);
		q.add(AuditEntity.id().eq(idPregunta));

		List<Object[]> auditList = q.getResultList();

		List<PreguntaAuditDto> list =
			new ArrayList<PreguntaAuditDto>();

		for (Object[] o : auditList)
		{
			list.add(new PreguntaAuditDto((Pregunta)o[0],
				(AuditRevisionEntity)o[1],
				(RevisionType)o[2],
				(Set<String>)o[3]));
		}
		return list;
	}

}
