/*
 * Template formats, each with its accepted extensions, the first being the main one. get maps an
 * extension back to its format, and getFiltersMap builds entries from localized label to
 * extensions.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;

import java.util.LinkedHashMap;

public enum FormatoPlantilla{
	
	JPEG("jpg", "jpeg"),
	PDF("pdf");
	
	private final String[] extensiones;
	
	private FormatoPlantilla(final String ...extensions){
		
		this.extensiones = extensions;
	}

	public String getExtension(){
		
		return this.extensiones[0];
	}
	
	public String[] getExtensiones(){
		
		return this.extensiones;
	}
	
	public String getText(){
		
		return Misc.getBundle("FormatoPlantilla." + this.name());
	}

	public static FormatoPlantilla get(final String extension){
		
		for(final FormatoPlantilla plantilla : values()){
			
			for(final String ext: plantilla.extensiones){ 
				
				// Matching is exact and case-sensitive, so "JPG" finds nothing; an unknown or null
				// extension returns null.
				if(ext.equals(extension)){
					
					return plantilla;
				}
			}
		}

		return null;
	}
	
	public static LinkedHashMap<String, String[]> getFiltersMap(final FormatoPlantilla formato){
		
		final LinkedHashMap<String, String[]> map = new LinkedHashMap<>();
		
		for(final FormatoPlantilla aux : values()){
			
			if(formato == null || aux == formato){
				
				// A null formato keeps every format in declaration order; each entry holds the
				// enum's own extension array, not a copy.
				map.put(aux.getText(), aux.extensiones);
			}		
		}
		
		return map;
	}
	
}
