/*
 * Sustituye a com.inet.jortho.FileUserDictionary de JOrtho, que no sirve ningún repositorio con ese
 * paquete: es io.github.geniot.jortho.FileUserDictionary (io.github.geniot:jortho), el diccionario
 * de usuario guardado en un fichero de la carpeta indicada.
 */
package com.inet.jortho;

/**
 * Diccionario de palabras añadidas por el usuario.
 */
public class FileUserDictionary extends io.github.geniot.jortho.FileUserDictionary {

	public FileUserDictionary(final String carpeta) {
		super(carpeta);
	}
}
