/*
 * Audited base for image entities: each constructor passes its arguments unchanged to
 * AbstractImagen, and the AuditOverride on that superclass makes Envers version the inherited
 * imagen and original columns in every revision.
 */
package com.midanix.base.jpa.model;

import java.io.IOException;

import javax.persistence.MappedSuperclass;
import javax.swing.ImageIcon;

import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;

/**
 * Imagen de un registro auditado: como {@link AbstractImagen}, y Envers guarda también las
 * columnas <code>imagen</code> y <code>original</code> en cada revisión.
 */
@MappedSuperclass
@Audited
@AuditOverride(forClass = AbstractImagen.class)
public abstract class AbstractImagenAudit extends AbstractImagen {

	private static final long serialVersionUID = 5470416035669417357L;

	protected AbstractImagenAudit() {
	}

	protected AbstractImagenAudit(final ImageIcon imagen) {
		super(imagen);
	}

	protected AbstractImagenAudit(final ImageIcon imagen, final ImageIcon original) {
		super(imagen, original);
	}

	protected AbstractImagenAudit(final byte[] imagen) {
		super(imagen);
	}

	protected AbstractImagenAudit(final byte[] imagen, final byte[] original) {
		super(imagen, original);
	}

	/**
	 * Either path may be null, which leaves that column null; an unreadable file raises
	 * IOException from the superclass constructor.
	 */
	protected AbstractImagenAudit(final String imagenPath, final String originalPath) throws IOException {
		super(imagenPath, originalPath);
	}
}
