/*
 * Holds form-sheet generation options as a serializable, XStream-aliased bean with Lombok
 * accessors; the constructor sets the paths, separator and sheet and answer types.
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
@XStreamAlias("GenerarHojaFormularioBean")
public class GenerarHojaFormularioBean implements Serializable {

    private static final long serialVersionUID = -2792444405173276580L;

    /**
     * Not set by the constructor, so it starts false.
     */
    private boolean doble;

    /**
     * Both counts start at 0 until set.
     */
    private int preguntas;
    private int respuestas;

    private String fichero;
    private String identificadores;
    private String separador;

    private TCapMisc.TipoHoja tipoHoja;
    private TCapMisc.TipoRespuesta tipoRespuesta;

    public GenerarHojaFormularioBean() {
        // The output path defaults to the AbstractGenerarHoja.PLANTILLA name inside the default
        // user folder.
        setFichero(Paths.get(Misc.getDefaultUserFolder(), AbstractGenerarHoja.PLANTILLA).toString());
        setIdentificadores(Misc.getDefaultUserFolder());
        // Entries default to a semicolon separator.
        setSeparador(";");
        setTipoHoja(TCapMisc.TipoHoja.DI);
        setTipoRespuesta(TCapMisc.TipoRespuesta.ALFABETICA);
    }

}
