package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>AsignaturasBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>getAsignaturas</code>.
 *
 */
@XStreamAlias(value = "AsignaturasBean")
public class AsignaturasBean implements Serializable {

	/**
	 * Fixed serialization version for this bean's stored form.
	 */
	private static final long serialVersionUID = 528157635945262194L;

	/**
	 * Código del centro (iCodigo)
	 * 
	 * @return Código del centro (iCodigo)
	 */
	@Getter
	private Long idCentro;

	/**
	 * Código del centro (iCodigo)
	 * 
	 * @param idCentro Código del centro (iCodigo)
	 */
	public void setIdCentro(final Long idCentro) {
		// Stored as given, with no range check; null remains possible because the field is a boxed
		// Long.
		this.idCentro = idCentro;
	}

}
