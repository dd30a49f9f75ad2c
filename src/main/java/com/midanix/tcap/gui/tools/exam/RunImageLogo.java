/*
 * Runs the command line built by ExLogoParams as an external process through NuProcess and returns
 * its exit code as text.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.tcap.gui.misc.ProcessHandler;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class RunImageLogo {

    public String execProgram(final List<String> lista) {
        // Calls on the same runner are serialized by this lock.
        synchronized (this) {
            var retorno = 0;

            try {
                final var builder = new NuProcessBuilder(lista);
                builder.setProcessListener(new ProcessHandler());
                final var process = builder.start();
                // A zero timeout means an unbounded wait. Any launch or wait error is rethrown as
                // InfrastructureException.
                retorno = process.waitFor(0, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new InfrastructureException(e);
            }

            return String.valueOf(retorno);
        }
    }

    public String run(final ExLogoParams params) {
        return execProgram(params.getParamsList());
    }

    public static void main(String[] args) {
        new RunImageLogo().run(new ExLogoParams());
    }
}
