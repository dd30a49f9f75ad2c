package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>BuscarGruposBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>buscarGrupos</code>.
 *
 */
@XStreamAlias(value = "BuscarGruposBean")
public class BuscarGruposBean implements Serializable {

	/**
	 * Fixed serialization version for this search bean.
	 */
	private static final long serialVersionUID = -3457394764119989240L;

	/**
	 * Cadena contenida en el grupo que se desea buscar.<br>
	 * Si se deja en blanco se obtienen todos los grupos.
	 * 
	 * @return Cadena contenida en el grupo que se desea buscar.<br>
	 * Si se deja en blanco se obtienen todos los grupos.
	 */
	@Getter
	private String descripcion;
	
	/**
	 * Buscar los miembros de los grupos.
	 * 
	 * @return Buscar los miembros de los grupos.
	 */
	@Getter
	private boolean usuarios;
	
	/**
	 * Constructor de la class {@code BuscarGruposBean}
	 */
	public BuscarGruposBean() {
		// Null is the default so that, as documented, a blank filter returns every group.
		setDescripcion(null);
		// Members are not loaded by default, which keeps a plain group search limited to the
		// groups themselves.
		setUsuarios(false);
	}

	/**
	 * Cadena contenida en el grupo que se desea buscar.<br>
	 * Si se deja en blanco se obtienen todos los grupos.
	 *
	 * @param descripcion Cadena contenida en el grupo que se desea buscar.<br>
	 * Si se deja en blanco se obtienen todos los grupos.
	 */
	public void setDescripcion(final String descripcion) {
		// Both null and empty strings reach the search; the bean does not normalize one into the
		// other.
		this.descripcion = descripcion;
	}

	/**
	 * Buscar los miembros de los grupos.
	 *
	 * @param usuarios Buscar los miembros de los grupos.
	 */
	public void setUsuarios(final boolean usuarios) {
		// true asks the search to include each group's members as well.
		this.usuarios = usuarios;
	}

}
