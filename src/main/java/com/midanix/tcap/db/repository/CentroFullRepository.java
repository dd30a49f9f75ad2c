/*
 * Reads Centro rows with their imagen and asignaturas loaded in one go, using JPQL strings kept as
 * constants, entity graphs on derived queries, and native SQL. Besides whole entities, it returns
 * the same centro-asignatura join as Tuple lists, projections and constructor DTOs. The navigation
 * queries are meant to be called with a one-row Pageable, as CentroFullNavigationImpl does, to
 * step through centros by codigo.
 */
package com.midanix.tcap.db.repository;

import static org.hibernate.jpa.QueryHints.HINT_PASS_DISTINCT_THROUGH;

import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.repository.dto.CentroFullNombreClassDto;
import com.midanix.tcap.db.repository.dto.CentroFullNombreCtorClassDto;
import com.midanix.tcap.db.repository.dto.CentroFullNombreDto;

import java.util.List;

import javax.persistence.QueryHint;
import javax.persistence.Tuple;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;

/**
 * Spring Data JPA repository for the Centro entity. Eager load of relationships
 */
public interface CentroFullRepository extends JpaRepository<Centro, Long> {

  /**
   * Fetching the asignaturas collection repeats a Centro once per asignatura, and DISTINCT folds
   * those repeats so each Centro appears once.
   */
  String SQL_GET_ALL = """
        SELECT DISTINCT c
          FROM Centro c
          LEFT JOIN FETCH c.asignaturas a
          LEFT JOIN FETCH c.imagen i
        """;

  /**
   * With the pass-distinct-through hint set to false, Hibernate removes the duplicates in memory
   * and leaves DISTINCT out of the SQL it sends to the database.
   */
  @Query(SQL_GET_ALL)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  List<Centro> getAllWithRelations();

  /**
   * The entity graph makes this derived query load imagen and asignaturas eagerly, as the fetch
   * joins do in the JPQL queries.
   */
  @EntityGraph(attributePaths = {"imagen", "asignaturas"})
  List<Centro> findByNombre(String nombre);

  String SQL_GET_CENTRO_BY_ID = """
         SELECT DISTINCT c
           FROM Centro c
           LEFT JOIN FETCH c.imagen i
           LEFT JOIN FETCH c.asignaturas a
          WHERE c.id = :id
        """;

  /**
   * Returns a single Centro, or null when none has that id, while more than one result after
   * deduplication makes the call fail.
   */
  @Query(SQL_GET_CENTRO_BY_ID)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  Centro getByIdEager(Long id);

  String SQL_GET_CENTRO_BY_CODIGO = """
         SELECT DISTINCT c
           FROM Centro c
           LEFT JOIN FETCH c.imagen i
           LEFT JOIN FETCH c.asignaturas a
          WHERE c.codigo = :codigo
        """;

  @Query(SQL_GET_CENTRO_BY_CODIGO)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  Centro getByCodigoEager(String codigo);

  @EntityGraph(attributePaths = {"imagen", "asignaturas"})
  Centro findOneWithRelationsById(Long id);

  @EntityGraph(attributePaths = {"imagen", "asignaturas"})
  Centro findOneWithRelationsByCodigo(String codigo);

  /**
   * A plain LEFT JOIN rather than a fetch gives one tuple per centro and asignatura pair, read by
   * alias, and a centro without asignaturas still gives one tuple whose aCodigo and aNombre are
   * null.
   */
  String SQL_GET_ALL_TUPLE = """
         SELECT DISTINCT
           c.id as id, c.codigo as codigo, c.nombre as nombre,
           a.codigo as aCodigo, a.nombre as aNombre
           FROM Centro c
           LEFT JOIN c.asignaturas a
          WHERE c.nombre = :nombre
        """;

  @Query(SQL_GET_ALL_TUPLE)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  List<Tuple> getAllByNombre(String nombre);

  /**
   * Native SQL on table names reaches asignaturas through the centro_asignatura link table and
   * matches the image row on the centro's own id, so iId is null when the centro has no image.
   */
  String SQL_GET_ALL_NATIVE = """
         SELECT DISTINCT
            c.id as id, c.codigo as codigo, c.nombre as nombre,
            a.id as aId, a.codigo as aCodigo, a.nombre as aNombre,
            i.id as iId
           FROM centro c
           LEFT JOIN centro_asignatura ca ON ca.centro_id = c.id
           LEFT JOIN asignatura a ON a.id = ca.asignatura_id
           LEFT JOIN cen_imagen i ON i.id = c.id
        """;

  @Query(value = SQL_GET_ALL_NATIVE, nativeQuery = true)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  List<Tuple> getAllByNativeQuery();

  /**
   * Rows are mapped to the projection type by these aliases, so renaming an alias changes which
   * projection property it fills.
   */
  String SQL_GET_BIEW = """
        SELECT DISTINCT
            c.id as id, c.codigo as codigo, c.nombre as nombre,
            a.codigo as asiCodigo, a.nombre as asiNombre
          FROM Centro c
          LEFT JOIN c.asignaturas a
         WHERE c.nombre = :nombre
        """;

  @Query(SQL_GET_BIEW)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  List<CentroFullNombreDto> getViewByNombre(String nombre);

  /**
   * The constructor expression passes the five values by position, so their order must match a
   * constructor of the DTO.
   */
  String SQL_GET_CTOR_CLASS = """
         SELECT DISTINCT new com.midanix.tcap.db.repository.dto.CentroFullNombreCtorClassDto (
                c.id as id, c.codigo as codigo, c.nombre as nombre,
                a.codigo as asiCodigo, a.nombre as asiNombre
              )
           FROM Centro c
           LEFT JOIN c.asignaturas a
          WHERE c.nombre = :nombre
        """;

  @Query(SQL_GET_CTOR_CLASS)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  List<CentroFullNombreCtorClassDto> getViewCtorClassByNombre(String nombre);

  String SQL_GET_CLASS = """
         SELECT DISTINCT new com.midanix.tcap.db.repository.dto.CentroFullNombreClassDto (
                c.id, c.codigo, c.nombre, a.codigo as aCodigo, a.nombre as aNombre
              )
           FROM Centro c
           LEFT JOIN c.asignaturas a
          WHERE c.nombre = :nombre
        """;

  @Query(SQL_GET_CLASS)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  List<CentroFullNombreClassDto> getViewClassByNombre(String nombre);

  /**
   * Unlike SQL_GET_ALL, this query leaves imagen out of the fetch.
   */
  @Query("""
         SELECT DISTINCT c
           FROM Centro c
           LEFT JOIN FETCH c.asignaturas a
        """)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  List<Centro> getCentrosAndAsignaturas();

  // Queries nativos

  String SELECT_ID_BY_CODIGO = """
          SELECT c.id
            FROM Centro c
           WHERE c.codigo <= :codigo
        ORDER BY c.id DESC
           LIMIT 1
        """;

  /**
   * Get the id of the {@link Centro} with the highest id among those whose
   * {@link Centro#getCodigo()} is less than or equal to <code>codigo</code>
   *
   * @param codigo the codigo
   * @return the id
   */
  @Query(value = SELECT_ID_BY_CODIGO, nativeQuery = true)
  Integer getIdByCodigo(final String codigo);

  //
  // CONTROLES COMPUESTOS
  //

  /**
   * Check whether another {@link Centro} already uses the given siglas as
   * {@link Centro#getCodigo()}
   */
  String SELECT_EXISTS_SIGLAS = """
          SELECT CASE WHEN COUNT(c) > 0 THEN true ELSE false END
            FROM Centro c
           WHERE c.id <> :id
             AND c.codigo = :siglas
         """;

  /**
   * True when any centro other than the one with this id already has a codigo equal to siglas, and
   * passing the edited centro's own id keeps it from matching itself, so id 5 saving codigo ABC
   * gives false unless another row holds ABC.
   */
  @Query(SELECT_EXISTS_SIGLAS)
  Boolean existsSiglas(Long id, String siglas);

  //
  // NAVIGATE
  //

  String SEGMENT_NAVIGATE_SELECT = """
          SELECT DISTINCT c
            FROM Centro c
            LEFT JOIN FETCH c.imagen i
            LEFT JOIN FETCH c.asignaturas a
        """;

  String SEGMENT_NAVIGATE_ORDER_ASC = """
        ORDER BY codigo ASC
        """;

  String SEGMENT_NAVIGATE_ORDER_DESC = """
        ORDER BY codigo DESC
        """;

  String SQL_NAVIGATE_FIRST = SEGMENT_NAVIGATE_SELECT + SEGMENT_NAVIGATE_ORDER_ASC;

  /**
   * Strictly lower codigos in descending order mean a one-row page holds the nearest preceding
   * centro: with codigos A, B and C, the previous of B gives A.
   */
  String SQL_NAVIGATE_PREV = SEGMENT_NAVIGATE_SELECT
      + """
           WHERE c.codigo < :codigo
        """
      + SEGMENT_NAVIGATE_ORDER_DESC;

  /**
   * This mirrors the previous query: the next of B gives C, and the next of C matches nothing, so
   * the slice is empty.
   */
  String SQL_NAVIGATE_NEXT = SEGMENT_NAVIGATE_SELECT
      + """
           WHERE c.codigo > :codigo
        """
      + SEGMENT_NAVIGATE_ORDER_ASC;

  /**
   * Descending order puts the highest codigo first.
   */
  String SQL_NAVIGATE_LAST = SEGMENT_NAVIGATE_SELECT + SEGMENT_NAVIGATE_ORDER_DESC;

  /**
   * Slice, unlike Page, runs no count query, and the caller reads only the first page of the
   * Pageable.
   */
  @Query(SQL_NAVIGATE_FIRST)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  Slice<Centro> getFirstRow(Pageable pageable);

  @Query(SQL_NAVIGATE_PREV)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  Slice<Centro> getPreviousRow(final String codigo, Pageable pageable);

  @Query(SQL_NAVIGATE_NEXT)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  Slice<Centro> getNexttRow(String codigo, Pageable pageable);

  @Query(SQL_NAVIGATE_LAST)
  @QueryHints(@QueryHint(name = HINT_PASS_DISTINCT_THROUGH, value = "false"))
  Slice<Centro> getLastRow(Pageable pageable);

  /**
   * Existe un centro con el codigo dado
   *
   * @param codigo the codigo
   * @return true if it exists
   */
  boolean existsCentroByCodigo(String codigo);

}
