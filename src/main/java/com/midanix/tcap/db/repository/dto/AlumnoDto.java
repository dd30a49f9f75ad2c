/*
 * Immutable student record whose helpers split the space-separated surname field into a first
 * surname and the remainder, and join surnames and given name for display.
 */
package com.midanix.tcap.db.repository.dto;

import java.io.Serializable;

import lombok.Value;

@Value
public class AlumnoDto implements Serializable {

	private static final long serialVersionUID = 3519935017920241299L;
	Long id;
	String nombre;
	String apellidos;
	String dni;
	boolean enviarCorreo;
	String correo;
	int identificador;
	Long cursoId;

	public String getApellido1() {
		// A null surname field makes this split throw NullPointerException.
		String[] aux = this.apellidos.split(" ");
		return aux[0];
	}

	// Everything after the first word; null when there is only one surname
	public String getApellido2() {
		String[] aux = this.apellidos.split(" ");
		// For "Garcia Lopez Ruiz", the loop rebuilds "Lopez Ruiz", and trim drops the space added
		// after the last word.
		if (aux.length > 2) {
			String aux2 = "";
			for (int i = 1; i < aux.length; i++) {
				aux2 += aux[i] + " ";
			}
			return aux2.trim();
		} else {
			if (aux.length == 1) {
				return null;
			} else {
				return aux[1];
			}
		}
	}

	public String getNombreCompleto(){
		return this.apellidos + ", " + this.nombre;
	}
}
