/*
 * Holds form interpretation settings: a scans folder, a results file, a sheet type and a rename
 * flag, all given defaults in the constructor.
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
@XStreamAlias("InterpretarFormularioBean")
public class InterpretarFormularioBean implements Serializable {

    private static final long serialVersionUID = 8169236124442112724L;
    
    private boolean renombrar;
    private String directorioEscaneos;
    private String resultados;
    private TCapMisc.TipoHoja tipoHoja;
    
    public InterpretarFormularioBean() {
        super();
        
        setDirectorioEscaneos(Misc.getDefaultUserFolder());
        // Builds the results file from the default user folder, the lowercased "resultados" bundle
        // text, a dot and the XLSX extension. For example, bundle text "Resultados" and extension
        // "xlsx" give "resultados.xlsx".
        setResultados(Paths.get(Misc.getDefaultUserFolder(),
         Misc.getBundle("resultados").toLowerCase(Misc.getLocale()) + "." 
         + TCapMisc.FormatoInterpretar.XLSX.getExtension()).toString());
        setTipoHoja(TCapMisc.TipoHoja.DI);
        setRenombrar(true);
    }
}
