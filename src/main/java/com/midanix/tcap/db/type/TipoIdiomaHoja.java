/*
 * Sheet languages, each tied to a language code that names a subfolder under
 * ProcessExam.TMC_FOLDER holding bitmap pieces. getRutas picks the bitmaps for a sheet,
 * valuesIdiomas keeps the constants whose code appears in TCapMisc.getIdiomas, and
 * valuesIdiomasNinguno puts NINGUNO in front of those. NINGUNO has a null code, which getValue
 * skips.
 */
package com.midanix.tcap.db.type;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.exam.ProcessExam;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor

public enum TipoIdiomaHoja{

	NINGUNO(null), CATALAN("ca"), ESPANOL("es"), FRANCES("fr"), GALLEGO("gl"), INGLES("en"), ITALIANO("it");
	 
	private static final String ALUMNO = "name.bmp", BARRAS = "barCode.bmp", ID = "id.bmp", PIE = "foot.bmp", ID_ANON = "idAnon.bmp", PIE_ANON_ID = "footAnonId.bmp", PIE_ANON = "footAnon.bmp";
	
	private String tipo;
	
	public String toValue(){
		
		return this.tipo;
	}

	public List<String> getRutas(final Boolean usarCodigoBarras, final boolean anonimo, final boolean hojaRespuestas){
		
		// The folder is this constant's code under ProcessExam.TMC_FOLDER, so ESPANOL reads from
		// TMC_FOLDER/es.
		final String folder = Paths.get(ProcessExam.TMC_FOLDER, this.tipo).toString();
		
		List<String> lista = new ArrayList<>();
		
		// A null flag adds both the barcode and identity bitmaps, true adds only the barcode, and
		// false adds the identity bitmap, its anonymous variant when anonimo is set.
		if(usarCodigoBarras == null){
			
			lista.add(Paths.get(folder, BARRAS).toString());
			lista.add(Paths.get(folder, ID).toString());
		} else if(usarCodigoBarras){
			
			lista.add(Paths.get(folder, BARRAS).toString());
		} else{
			
			lista.add(Paths.get(folder, anonimo ? ID_ANON : ID).toString());
		}
		
		// The name bitmap is always added and the footer comes last: PIE when not anonymous,
		// otherwise PIE_ANON for an answer sheet and PIE_ANON_ID for other sheets. Example:
		// (false, true, true) gives idAnon.bmp, name.bmp, footAnon.bmp.
		lista.add(Paths.get(folder, ALUMNO).toString());
		
		lista.add(Paths.get(folder, anonimo ? (hojaRespuestas ? PIE_ANON : PIE_ANON_ID) : PIE).toString());
		
		return lista;
	}
	
	public String getText(){
		
		return Misc.getBundle("TipoIdiomaHoja." + this.name());
	}

	/** Texto del idioma de la aplicación, el que muestran las listas desplegables y las tablas. */
	@Override
	public String toString(){

		return getText();
	}
	
	public static TipoIdiomaHoja[] valuesIdiomas(){
		
		final List<TipoIdiomaHoja> lista = new ArrayList<>();
		
		for(final TipoIdiomaHoja hoja : values()){
			
			// Filtering keeps declaration order.
			if(TCapMisc.getIdiomas().contains(hoja.tipo)){
				
				lista.add(hoja);
			}
		}
		
		return lista.toArray(new TipoIdiomaHoja[0]);
	}
	
	public static TipoIdiomaHoja[] valuesIdiomasNinguno(){
		
		final List<TipoIdiomaHoja> lista = new ArrayList<>(Arrays.asList(valuesIdiomas()));
		
		// NINGUNO is inserted at index 0 after filtering, so it is listed even when getIdiomas
		// lacks it.
		lista.add(0, NINGUNO);
		
		return lista.toArray(new TipoIdiomaHoja[0]);
	}
	
	public static TipoIdiomaHoja getValue(final String tipo){
		
		for(final TipoIdiomaHoja aux : values()){
			
			// NINGUNO is skipped first because its null code would make toValue().equals throw; a
			// null or unknown code returns null.
			if(aux == NINGUNO){
				
				continue;
			} else if(aux.toValue().equals(tipo)){
				
				return aux;
			}
		}

		return null;
	}

}
