package com.midanix.base.tool;

/**
 * Receptor del avance de un proceso largo.
 *
 * @param <A> tipo de cada parte del avance que se notifica
 * @param <B> tipo del resultado del proceso
 */
public interface ProcessListener<A, B> {

	/**
	 * Notifica una parte del avance.
	 *
	 * @param chunk parte del avance
	 */
	void notifyChunck(A chunk);

	/**
	 * Notifica el final del proceso.
	 *
	 * @param e excepción que lo terminó, o null si acabó bien
	 */
	void endProcess(Exception e);
}
