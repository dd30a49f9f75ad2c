package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>CentrosBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>getCentros</code>.
 *
 */
@XStreamAlias(value = "CentrosBean")
public class CentrosBean implements Serializable {

	/**
	 * Fixed serialization version for this bean.
	 */
	private static final long serialVersionUID = 3871660291474234221L;

	/**
	 * Código del centro (iCodigo).
	 * <br>Si no se informa se obtienen todos los centros.
	 * 
	 * @return Código del centro (iCodigo).
	 * <br>Si no se informa se obtienen todos los centros.
	 */
	@Getter
	private Long idCentro;

	/**
	 * Código del centro (iCodigo).
	 * <br>Si no se informa se obtienen todos los centros.
	 * 
	 * @param idCentro Código del centro (iCodigo).
	 * <br>Si no se informa se obtienen todos los centros.
	 */
	public void setIdCentro(final Long idCentro) {
		// Null is meaningful here: leaving the id unset asks for all centers instead of one.
		this.idCentro = idCentro;
	}

}
