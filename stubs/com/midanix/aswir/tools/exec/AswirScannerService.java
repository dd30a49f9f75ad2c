/*
 * Sustituye al servicio de escáneres de otro programa, que no está en el árbol ni lo sirve ningún
 * repositorio: da la lista de escáneres conectados, que aquí siempre está vacía.
 */
package com.midanix.aswir.tools.exec;

import java.util.Collections;
import java.util.List;

import eu.gnome.morena.Device;

/**
 * Servicio de escáneres sin dispositivos.
 */
public final class AswirScannerService {

	private static final AswirScannerService INSTANCIA = new AswirScannerService();

	private AswirScannerService() {
	}

	public static AswirScannerService getAswirScanner() {
		return INSTANCIA;
	}

	/**
	 * @return los escáneres encontrados: ninguno
	 */
	public List<Device> getDevices() {
		return Collections.emptyList();
	}
}
