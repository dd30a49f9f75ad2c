/*
 * The static JPA metamodel of the audit-log key, which the provider fills with typed attribute
 * handles for Criteria queries. The constants give the same field names as strings.
 */
package com.midanix.tcap.db.entity;

import com.midanix.components.type.DmlType;

import java.time.LocalDateTime;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Representación estática de la entidad PreguntaImagenAuditLogId.
 */
@StaticMetamodel(PreguntaImagenAuditLogId.class)
public abstract class PreguntaImagenAuditLogId_ {

    //----------------------------------------------- Atributos de la entidad ------------------------------------------------------------------------------

    public static volatile SingularAttribute<PreguntaImagenAuditLogId, DmlType>         dmlType;
    /**
     * Each handle's name and type must match the PreguntaImagenAuditLogId field, or the provider
     * cannot bind it.
     */
    public static volatile SingularAttribute<PreguntaImagenAuditLogId, LocalDateTime>   dmlTimestamp;
    public static volatile SingularAttribute<PreguntaImagenAuditLogId, Long>            pregunta;

    //-------------------------------------------------- Nombres de los campos de la entidad ---------------------------------------------------------------

    public static final String DML_TYPE              = "dmlType";
    /**
     * These strings must match the key's field names, so renaming a field needs the same change
     * here.
     */
    public static final String DML_TIMESTAMP         = "dmlTimestamp";
    public static final String PREGUNTA              = "pregunta";

}
