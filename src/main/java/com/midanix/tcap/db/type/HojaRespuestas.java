package com.midanix.tcap.db.type;

public class HojaRespuestas{
	
	private final static int PREDEFINIDA = 0, DINAMICA = 1, COLUMNAS = 2;
	
	private static final int[][] MATRIZ = {
			
		{0, 0, 176, 154, 132, 110},
		{0, 0, 198, 154, 132, 110},
		{0, 0,  27/3, 21/3, 18/3, 15/3}
	};
				
	/**
	 * Columns are indexed by answer count; counts of 0 or 1 give zeros, and 6 or more give an
	 * array of zeros. Negative counts throw.
	 */
	public static int[] getMaxPreguntas(final int respuestas){
		
		return respuestas >= MATRIZ[PREDEFINIDA].length ? new int[MATRIZ.length] : new int[]{MATRIZ[PREDEFINIDA][respuestas], MATRIZ[DINAMICA][respuestas], MATRIZ[COLUMNAS][respuestas]};
	}
	
}
