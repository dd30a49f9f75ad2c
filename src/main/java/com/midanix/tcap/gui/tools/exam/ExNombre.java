/*
 * Carries a first name, surnames and an ok flag, and can be built through Lombok's builder or
 * either constructor and serialized.
 */
package com.midanix.tcap.gui.tools.exam;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@ToString(callSuper = false)
public class ExNombre implements Serializable{
	private static final long serialVersionUID = 5585220986377298079L;	
	@Getter @Setter private boolean ok;
	@Getter @Setter private String nombre;
	@Getter @Setter private String apellidos;
	
	/**
	 * Hashing and equality both use only nombre and apellidos, so two instances that differ only
	 * in ok are equal and a set keeps one of them.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(apellidos,nombre);
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// The exact-class test means a subclass instance never equals an ExNombre.
		if (o == null || getClass() != o.getClass())
			return false;
		
		ExNombre that = (ExNombre) o;
		if(Objects.equals(apellidos, that.getApellidos()) && Objects.equals(nombre, that.getNombre())){
			return true;
		}else {
			return false;
		}
	}
}
