/*
 * Envers revision entity: each audited change set gets one revision_info row with a number from
 * rev_sequence, a timestamp and the name of the user. Envers creates the row, fills the number and
 * the timestamp, and calls the nested listener, which sets the user name before the row is stored.
 */
package com.midanix.tcap.db.entity;

import com.midanix.base.dao.jpa.AuditorAwareImpl;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.Size;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.envers.RevisionEntity;
import org.hibernate.envers.RevisionListener;
import org.hibernate.envers.RevisionNumber;
import org.hibernate.envers.RevisionTimestamp;

/**
 * Revisiones de la auditoría (Envers), con la fecha y el usuario que hizo el cambio.
 */
@Entity
@RevisionEntity(AuditRevisionEntity.UsuarioRevisionListener.class)
@Table(name = "revision_info")
@org.hibernate.annotations.Table(appliesTo = "revision_info", comment = "Revisiones de la auditoría")
@Getter
@Setter
@NoArgsConstructor
@ToString
public class AuditRevisionEntity implements Serializable {

	private static final long serialVersionUID = 5523694837049120633L;

	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "revisionSequence", sequenceName = "rev_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "revisionSequence")
	@ColumnDefault("(next value for rev_sequence)")
	@RevisionNumber
	private Long id;

	@Column(name = "timestamp", nullable = false)
	@Temporal(TemporalType.TIMESTAMP)
	@RevisionTimestamp
	private Date timestamp;

	/**
	 * Nullable and up to 128 characters; it holds whatever the listener copied.
	 */
	@Column(name = "user_name", length = 128)
	@Size(max = 128)
	private String userName;

	/**
	 * Apunta en cada revisión el usuario de la sesión.
	 */
	public static class UsuarioRevisionListener implements RevisionListener {

		@Override
		public void newRevision(final Object revisionEntity) {
			((AuditRevisionEntity) revisionEntity).setUserName(AuditorAwareImpl.USER);
		}
	}
}
