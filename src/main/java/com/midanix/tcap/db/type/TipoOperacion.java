/*
 * Operation kinds with a byte code and two colors each, one normal and one for selection.
 * getOperacion maps either a byte code or a localized label back to a constant, and toString shows
 * that label.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;
import com.midanix.components.table.AplTableCellRenderer;

import java.awt.Color;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum TipoOperacion{
	
	/**
	 * Only codes 0, 1 and 2 are mapped by getOperacion(byte); NINGUNA's -1 falls to the default
	 * branch and yields null.
	 */
	CREACION((byte)0, new Color(224, 252, 224), new Color(189, 238, 189)),
	MODIFICACION((byte)1, new Color(245, 236, 255), new Color(232, 211, 255)),
	BORRADO((byte)2, AplTableCellRenderer.ERROR, AplTableCellRenderer.ERROR_SELECTED),
	/**
	 * NINGUNA's selection color is derived from its normal color by AplTableCellRenderer.subColor.
	 */
	NINGUNA((byte)-1, new Color(229, 229, 229), AplTableCellRenderer.subColor(new Color(229, 229, 229))); 
	
	private final byte tipo;
	private final Color color, seleccion;
		
	public static TipoOperacion getOperacion(final byte tipo){
		
		TipoOperacion operacion = null;
		
		switch (tipo) {
			
			case 0:
				operacion = CREACION;
				break;
			case 1:
				operacion = MODIFICACION;
				break;
			case 2:
				operacion = BORRADO;
				break;
			default:
				break;
		}
		
		return operacion;
	}
	
	public static TipoOperacion getOperacion(final String texto){
		
		for(TipoOperacion operacion : TipoOperacion.values()){
			
			// Matching uses the localized label, so the result depends on the current bundle;
			// unmatched or null text returns null.
			if(operacion.getText().equals(texto)){
				
				return operacion;
			}
		}
		
		return null;
	}
	
	public byte getTipo(){
		
		return this.tipo;
	}
	
	public Color getColor(){
		
		return this.color;
	}
	
	public Color getSeleccion(){
		
		return this.seleccion;
	}
	
	public String getText(){
		
		return Misc.getBundle("TipoOperacion." + this.name());
	}

	/** Texto del idioma de la aplicación, el que muestran las listas desplegables y las tablas. */
	@Override
	public String toString(){

		return getText();
	}
	
}
