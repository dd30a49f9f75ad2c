/*
 * Sustituye a com.inet.jortho.SpellChecker de JOrtho, que no sirve ningún repositorio con ese
 * paquete: pasa cada llamada a io.github.geniot.jortho.SpellChecker (io.github.geniot:jortho), que
 * tiene los mismos métodos.
 */
package com.inet.jortho;

import java.net.URL;

import javax.swing.text.JTextComponent;

import io.github.geniot.jortho.UserDictionaryProvider;

/**
 * Corrector ortográfico de los campos de texto.
 */
public final class SpellChecker {

	private SpellChecker() {
	}

	public static void register(final JTextComponent texto) {
		io.github.geniot.jortho.SpellChecker.register(texto);
	}

	public static void unregister(final JTextComponent texto) {
		io.github.geniot.jortho.SpellChecker.unregister(texto);
	}

	public static void enablePopup(final JTextComponent texto, final boolean activar, final boolean opcion) {
		io.github.geniot.jortho.SpellChecker.enablePopup(texto, activar, opcion);
	}

	public static UserDictionaryProvider getUserDictionaryProvider() {
		return io.github.geniot.jortho.SpellChecker.getUserDictionaryProvider();
	}

	public static void setUserDictionaryProvider(final UserDictionaryProvider diccionario) {
		io.github.geniot.jortho.SpellChecker.setUserDictionaryProvider(diccionario);
	}

	/**
	 * Registra los diccionarios de la configuración indicada (dictionaries.cnf) y activa el idioma.
	 * Sin configuración (recurso ausente) se usan los diccionarios que trae la propia biblioteca.
	 */
	public static void registerDictionaries(final URL configuracion, final String idioma) {
		io.github.geniot.jortho.SpellChecker.registerDictionaries(configuracion != null ? configuracion
				: io.github.geniot.jortho.SpellChecker.class.getResource("/dictionaries.cnf"), idioma);
	}
}
