/*
 * Holds identification-sheet generation options as a serializable, XStream-aliased bean with
 * Lombok accessors; the constructor sets the starting code, instructions and output file.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.tools.AbstractGenerarHoja;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("GenerarHojaIdentificacionBean")
public class GenerarHojaIdentificacionBean implements Serializable {

    private static final long serialVersionUID = -1543393028797284888L;

    /**
     * Starts at 0 until set.
     */
    private int cantidad;

    /**
     * These boxed ids stay null until set.
     */
    private Long idCentro;
    private Long idAsignatura;
    private Long idCurso;
    private Long idExamen;

    private String codigoInicial;

    private String fichero;
    private String instrucciones;

    public GenerarHojaIdentificacionBean() {
        // The starting code is kept as text, with a default of "10000001".
        setCodigoInicial("10000001");
        // Instructions are left null on purpose.
        setInstrucciones(null);
        setFichero(Paths.get(Misc.getDefaultUserFolder(), AbstractGenerarHoja.PLANTILLA).toString());
    }

}
