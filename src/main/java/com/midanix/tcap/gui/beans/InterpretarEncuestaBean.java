/*
 * Holds survey interpretation settings: multi-answer and matrix flags, an output format, a chart
 * type, a scans folder and a results path, all given defaults below.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("InterpretarEncuestaBean")
public class InterpretarEncuestaBean implements Serializable {

    private static final long serialVersionUID = 9196059958530975589L;
    
    private boolean multirespuesta;
    private boolean matricial;
    private TCapMisc.FormatoInterpretar formato;
    private String directorioEscaneos;
    private String resultados;
    private TCapMisc.TipoGrafica tipoGrafica;

    public InterpretarEncuestaBean() {
        super();
        
        setMultirespuesta(false);
        setDirectorioEscaneos(Misc.getDefaultUserFolder());
        // Joins the default user folder with the "resultados" bundle text, lowercased in the
        // current locale; unlike InterpretarFormularioBean, it adds no extension, so the result
        // names a folder-style path.
        setResultados(Paths.get(Misc.getDefaultUserFolder(),
         Misc.getBundle("resultados").toLowerCase(Misc.getLocale())).toString());
        setFormato(TCapMisc.FormatoInterpretar.PPTX);
        setTipoGrafica(TCapMisc.TipoGrafica.CIRCULAR);
        setMatricial(true);
    }
}
