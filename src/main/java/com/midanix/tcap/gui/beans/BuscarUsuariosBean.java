package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;

/**
 * <code>BuscarUsuariosBean</code> es una clase con todos los datos necesarios para realizar la operación de administración <code>buscarUsuarios</code>.
 *
 */
@XStreamAlias(value = "BuscarUsuariosBean")
public class BuscarUsuariosBean implements Serializable {

	/**
	 * Fixed serialization version for this search bean.
	 */
	private static final long serialVersionUID = 2360876983258283838L;

	/**
	 * Cadena contenida en el usuario que se desea buscar.<br>
	 * Si se deja en blanco se obtienen todos los usuarios.
	 * 
	 * @return Cadena contenida en el usuario que se desea buscar.<br>
	 * Si se deja en blanco se obtienen todos los usuarios.
	 */
	@Getter
	private String descripcion;
	
	/**
	 * Buscar los grupos de los usuarios.
	 * 
	 * @return Buscar los grupos de los usuarios.
	 */
	@Getter
	private boolean grupos;
	
	/**
	 * Constructor de la class {@code BuscarUsuariosBean}
	 */
	public BuscarUsuariosBean() {
		// Null is the default so that, as documented, a blank filter returns every user.
		setDescripcion(null);
		// Groups are not loaded by default, so a plain user search returns the users alone.
		setGrupos(false);
	}

	/**
	 * Cadena contenida en el usuario que se desea buscar.<br>
	 * Si se deja en blanco se obtienen todos los usuarios.
	 *
	 * @param descripcion Cadena contenida en el usuario que se desea buscar.<br>
	 * Si se deja en blanco se obtienen todos los usuarios.
	 */
	public void setDescripcion(final String descripcion) {
		// Both null and empty strings reach the search; the bean does not normalize one into the
		// other.
		this.descripcion = descripcion;
	}

	/**
	 * Buscar los grupos de los usuarios.
	 *
	 * @param grupos Buscar los grupos de los usuarios.
	 */
	public void setGrupos(final boolean grupos) {
		// true asks the search to include each user's groups as well.
		this.grupos = grupos;
	}

}
