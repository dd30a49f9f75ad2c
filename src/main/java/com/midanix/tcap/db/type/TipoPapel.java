/*
 * Paper sizes with a display name and a width and height kept in a Rectangle; US_LETTER is 216 by
 * 279 and DIN_A4 210 by 297.
 */
package com.midanix.tcap.db.type;

import java.awt.Rectangle;

public enum TipoPapel{
	
	US_LETTER("US Letter", 216, 279), DIN_A4("DIN A4", 210, 297);
	
	private final String texto;
	private final Rectangle dimensiones;

	private TipoPapel(final String texto, final int ancho, final int alto){
		
		this.texto = texto;
		this.dimensiones = new Rectangle(ancho, alto);
	}
	
	public String getText(){
		
		return this.texto;
	}

	public int getAncho(){
		
		return this.dimensiones.width;
	}
	
	public int getAlto(){
		
		return this.dimensiones.height;
	}
	
}
