package com.midanix.base.tool;

/**
 * Receptor de avance que no hace nada; se extiende para atender sólo lo que interese.
 *
 * @param <A> tipo de cada parte del avance que se notifica
 */
public class ProcessAdapter<A> implements ProcessListener<A, Void> {

	/**
	 * Both callbacks ignore their input, so a subclass overrides only the ones it needs.
	 */
	@Override
	public void notifyChunck(final A chunk) {
	}

	@Override
	public void endProcess(final Exception e) {
	}
}
