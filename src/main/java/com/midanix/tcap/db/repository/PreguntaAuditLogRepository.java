/*
 * Spring Data repository for the audit trail of Pregunta changes, keyed by the composite
 * PreguntaAuditLogId. Derived query methods filter the entries by question, by operation type, and
 * by timestamp.
 */
package com.midanix.tcap.db.repository;

import com.midanix.components.type.DmlType;
import com.midanix.tcap.db.entity.PreguntaAuditLog;
import com.midanix.tcap.db.entity.PreguntaAuditLogId;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PreguntaAuditLogRepository
    extends JpaRepository<PreguntaAuditLog, PreguntaAuditLogId> {

  /**
   * The three values together pick out a single audit entry, so the result is an Optional rather
   * than a list.
   */
  Optional<PreguntaAuditLog> findByIdPreguntaAndIdDmlTypeAndIdDmlTimestamp(
      Long idPregunta, DmlType dmlType, LocalDateTime dmlTimestamp);

  List<PreguntaAuditLog> findByIdPregunta(Long idPregunta);

  List<PreguntaAuditLog> findByIdPreguntaAndIdDmlType(Long idPregunta, DmlType dmlType);
}
