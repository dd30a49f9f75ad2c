/*
 * Holds answer-sheet generation options as a serializable, XStream-aliased bean with Lombok
 * accessors; the constructor sets only the sheet and template types.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("GenerarHojaRespuestasBean")
public class GenerarHojaRespuestasBean implements Serializable {

    private static final long serialVersionUID = -5143699749010515476L;

    /**
     * These layout counts are primitives and start at 0.
     */
    private int preguntas;
    private int respuestas;
    private int columnas;
    private int preguntasColumna;

    /**
     * These boxed ids stay null until set.
     */
    private Long idCentro;
    private Long idAsignatura;
    private Long idCurso;
    private Long idExamen;

    private TCapMisc.TipoHoja tipoHoja;
    private TCapMisc.TipoPlantilla tipoPlantilla;

    public GenerarHojaRespuestasBean() {
        setTipoHoja(TCapMisc.TipoHoja.DI);
        // The default template is HR_100x4.
        setTipoPlantilla(TCapMisc.TipoPlantilla.HR_100x4);
    }

}
