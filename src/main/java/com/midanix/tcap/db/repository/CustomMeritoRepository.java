package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoAlumno;
import com.midanix.tcap.db.repository.dto.MeritoDto;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only by default. Only saveMeritosAlumno opens a read-write transaction.
 */
@Transactional(readOnly = true)
public interface CustomMeritoRepository {
    /**
     * Obtiene la lista de patrones de concesión ordenada por código.
     *
     * @param idCentro  ID del centro.
     * @return Lista de patrones.
     */
    List<MeritoDto> findMeritosBusqueda(Long idCentro);

    /**
     * Lee el primer mérito del centro ordenado por código.
     *
     * @param idCentro  ID del centro.
     * @return Patrón de concesión seleccionado.
     */
    Optional<Merito> findFirst(Long idCentro);

    /**
     * Localiza un mérito anterior ordenado por código.
     *
     * @param idCentro  ID del centro.
     * @param codigo    Código de referencia.
     * @return Patrón seleccionado.
     */
    Optional<Merito> findPrevious(Long idCentro, String codigo);

    /**
     * Busca un registro posterior ordenado por código.
     *
     * @param idCentro           ID del centro.
     * @param codigo   Código de referencia.
     * @return Patrón seleccionado
     */
    Optional<Merito> findNext(Long idCentro, String codigo);

    /**
     * Busca el último registro ordenado por código.
     *
     * @param idCentro ID del centro.
     * @return Patrón seleccionado.
     */
    Optional<Merito> findLast(Long idCentro);

    /**
     * Obtiene el registro de concesión, si existe, correspondiente al alumno en el propio curso
     *
     * @param alumnoCurso Relación del alumno con el curso.
     * @return Mérito seleccionado.
     */
    Optional<MeritoAlumno> findMeritosAlumno(AlumnoCurso alumnoCurso);

    /**
     * Crea o actualiza la concesión de méritos de un alumno.
     *
     * @param meritoAlumno Mérito concedido.
     * @return Registro actualizado.
     */
    @Transactional
    Optional<MeritoAlumno> saveMeritosAlumno(final MeritoAlumno meritoAlumno);
}
