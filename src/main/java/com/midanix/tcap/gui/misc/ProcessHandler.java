package com.midanix.tcap.gui.misc;

import static com.midanix.base.aspect.AplLogger.LOG;

import com.zaxxer.nuprocess.NuAbstractProcessHandler;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Recoge la salida (estándar y de errores, en el orden en que llega) y el código de salida de un
 * programa externo lanzado con NuProcess. Al terminar deja la salida en el registro: como aviso si
 * el programa ha fallado.
 */
public class ProcessHandler extends NuAbstractProcessHandler {

	private final ByteArrayOutputStream salida = new ByteArrayOutputStream();

	/**
	 * volatile because onExit runs on a NuProcess thread while getCodigoSalida is read by the
	 * thread that started the program.
	 */
	private volatile Integer codigoSalida;

	@Override
	public void onStdout(final ByteBuffer buffer, final boolean closed) {
		// stdout and stderr go into the same buffer, so their order is only the order in which the
		// chunks arrived.
		leer(buffer);
	}

	@Override
	public void onStderr(final ByteBuffer buffer, final boolean closed) {
		leer(buffer);
	}

	@Override
	public void onExit(final int codigo) {
		codigoSalida = codigo;
		// Only a non-zero exit code raises the output to a warning.
		if (codigo == 0) {
			LOG.debug(getSalida());
		} else {
			LOG.warn("El programa ha terminado con el código " + codigo + ":\n" + getSalida());
		}
	}

	/**
	 * Salida del programa hasta ahora, en la codificación del sistema.
	 */
	public String getSalida() {
		// The lock is the stream itself, shared with leer, so a read never sees a chunk half
		// written.
		synchronized (salida) {
			// The accumulated bytes are decoded all at once, so a multi-byte character split
			// across two chunks still decodes correctly.
			return salida.toString(Charset.defaultCharset());
		}
	}

	/**
	 * Código de salida del programa, o null si aún no ha terminado.
	 */
	public Integer getCodigoSalida() {
		return codigoSalida;
	}

	private void leer(final ByteBuffer buffer) {
		// Copies everything remaining, so the buffer is fully consumed before the callback
		// returns.
		final byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		synchronized (salida) {
			salida.write(bytes, 0, bytes.length);
		}
	}

}
