/*
 * Holds survey-sheet generation options as a serializable, XStream-aliased bean with Lombok
 * accessors; the constructor sets the output file and answer type.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.tools.AbstractGenerarHoja;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("GenerarHojaEncuestaBean")
public class GenerarHojaEncuestaBean implements Serializable {

    private static final long serialVersionUID = -4251783070794820130L;

    /**
     * Both counts are primitives, so they start at 0 until set.
     */
    private int preguntas;
    private int respuestas;
    private String fichero;
    private TCapMisc.TipoRespuesta tipoRespuesta;

    public GenerarHojaEncuestaBean() {
        // The output path defaults to the AbstractGenerarHoja.PLANTILLA name inside the default
        // user folder.
        setFichero(Paths.get(Misc.getDefaultUserFolder(), AbstractGenerarHoja.PLANTILLA).toString());
        setTipoRespuesta(TCapMisc.TipoRespuesta.ALFABETICA);
    }

}
