/*
 * Bundles one audited revision of a Pregunta with its revision record, the Hibernate Envers change
 * type and an untyped set, all immutable through Lombok @Value.
 */
package com.midanix.tcap.db.repository.dto;

import com.midanix.tcap.db.entity.AuditRevisionEntity;
import com.midanix.tcap.db.entity.Pregunta;

import java.io.Serializable;
import java.util.Set;

import lombok.Value;

import org.hibernate.envers.RevisionType;

@Value
public class PreguntaAuditDto implements Serializable {
	private static final long serialVersionUID = 3065761500012486784L;
	
	Pregunta pregunta;
	
	AuditRevisionEntity auditRevisionEntity;
	
	RevisionType type;
	
	Set<?> set;
}
