package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.repository.dto.GrupoDto;

import java.util.List;
import java.util.Optional;

import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only by default. Only saveGrupo declares its own read-write transaction.
 */
@Transactional(readOnly = true)
public interface CustomGrupoRepository {
    /**
     * Busca los grupos con el filtro indicado.
     *
     * @param nombre Nombre del grupo.
     * @param desde  Código desde.
     * @param hasta  Código hasta.
     * @return Lista de grupos.
     */
    List<GrupoDto> findGrupos(final String nombre, final String desde, final String hasta);

    /**
     * Busca los grupos del usuario con el filtro indicado.
     *
     * @param nombre Nombre del grupo.
     * @param desde  Código desde.
     * @param hasta  Código hasta.
     * @return Lista de grupos.
     */
    List<GrupoDto> findGruposUsuarios(final String nombre, final String desde, final String hasta);

    /**
     * Obtiene el primer grupo ordenado por código.
     *
     * @return Grupo.
     */
    Optional<Grupo> findFirst();

    /**
     * Obtiene el grupo anterior al código indicado.
     *
     * @param codigo Código del registro.
     * @return Grupo.
     */
    Optional<Grupo> findPrevious(String codigo);

    /**
     * Obtiene el registro posterior al código indicado.
     *
     * @param codigo Código del registro.
     * @return Grupo.
     */
    Optional<Grupo> findNext(String codigo);

    /**
     * Obtiene el último grupo ordenado por código.
     *
     * @return Grupo.
     */
    Optional<Grupo> findLast();

    /**
     * Actualiza el grupo indicado.
     *
     * @param grupo Grupo a grabar.
     * @return Grupo.
     */
    Optional<Grupo> saveUsingUpdate(final Grupo grupo);

    /**
     * Crea un grupo con sus usuarios asignados.
     *
     * @param grupo Grupo a crear.
     */
    @Transactional
    void saveGrupo(Grupo grupo);
}
