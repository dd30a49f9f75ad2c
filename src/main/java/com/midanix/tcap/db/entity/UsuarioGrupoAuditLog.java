package com.midanix.tcap.db.entity;

import com.midanix.base.tool.FileMisc;
import com.midanix.components.type.DmlType;
import com.vladmihalcea.hibernate.type.json.JsonType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.swing.ImageIcon;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Check;
import org.hibernate.annotations.Type;
import org.hibernate.annotations.TypeDef;

/**
 * Entidad para las bitácoras de los grupos por usuarios.
 */
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "usuario_grupo_audit_log")
@org.hibernate.annotations.Table(appliesTo = "usuario_grupo_audit_log", comment = "Versionado de usuario_grupo")
@Check(constraints = "dml_type IN ('DELETE', 'INSERT', 'UPDATE')")
@TypeDef(name = "json", typeClass = JsonType.class)
public class UsuarioGrupoAuditLog implements Serializable, Cloneable {
	
	private static final long serialVersionUID = -8115058842399841764L;
	
	@EmbeddedId
	private UsuarioGrupoAuditLogId id;
	
	/**
	 * Old and new row data are read-only: insertable and updatable are false, so Hibernate never
	 * writes them and only loads what the database stored.
	 */
	@Type(type = "json")
	@Column(name = "old_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private final Map<String, String> oldRowData = new HashMap<>();
	
	@Type(type = "json")
	@Column(name = "new_row_data", columnDefinition = "json", updatable = false, insertable = false)
	private final Map<String, String> newRowData = new HashMap<>();
	
	@Column(name = "dml_created_by", nullable = false, updatable = false, insertable = false, length = 128)
	@NotNull
	@Size(max = 128)
	private String dmlCreatedBy;
	
	/**
	 * Constructor de la clase de bitácora.
	 *
	 * @param usuarioGrupo Entidad auditada.
	 * @param dmlType      Tipo de operación.
	 * @param dmlTimestamp Fecha de operación.
	 */
	public UsuarioGrupoAuditLog(final UsuarioGrupo usuarioGrupo, final DmlType dmlType,
		final LocalDateTime dmlTimestamp) {
		// The key copies the audited row's id, so a log entry is identified by that row, the
		// operation and its timestamp together; a null usuarioGrupo throws here.
		id = new UsuarioGrupoAuditLogId(usuarioGrupo.getId(), dmlType, dmlTimestamp);
	}
	
	/**
	 * Obtener la imagen adjunta.
	 *
	 * @return Instancia de ImageIcon o null si no hay imágenes.
	 */
	public ImageIcon getOldRowDataImage() {
		// Reads the "image" entry of the old row data; when the key is absent, the helper receives
		// null.
		return FileMisc.getImageIconFromHex(oldRowData.get("image"));
	}
	
	/**
	 * Obtener la imagen adjunta original.
	 *
	 * @return Instancia de ImageIcon o null si no hay imágenes.
	 */
	public ImageIcon getOldRowDataOriginal() {
		// Same as the image getter but for the "original" entry.
		return FileMisc.getImageIconFromHex(oldRowData.get("original"));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Constant per class so the hash stays the same before and after the id is assigned,
		// keeping instances findable in hash sets.
		return getClass().hashCode();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final UsuarioGrupoAuditLog that = (UsuarioGrupoAuditLog) o;
		// Two entries with no id are never equal, even to each other unless they are the same
		// instance.
		return id != null && id.equals(that.getId());
		
	}
}
