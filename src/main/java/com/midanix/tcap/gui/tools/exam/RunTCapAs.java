/*
 * Runs tcapco_as with the arguments from ExSheetParams.getParamsList and returns the process exit
 * code as a string.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.gui.misc.ProcessHandler;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class RunTCapAs {

	public String execProgram(final List<String> lista) {
		synchronized (this) {
			var retorno = 0;

			try {
				final var builder = new NuProcessBuilder(lista);
				builder.setProcessListener(new ProcessHandler());
				final var process = builder.start();
				// A zero timeout makes NuProcess block until the process exits. Any error surfaces
				// as InfrastructureException.
				retorno = process.waitFor(0, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new InfrastructureException(e);
			}

			return String.valueOf(retorno);
		}
	}

	public String run(final ExSheetParams params) {
		return execProgram(params.getParamsList());
	}

	public static void main(final String[] args) {
		new RunTCapAs().run(new ExSheetParams());
	}
}
