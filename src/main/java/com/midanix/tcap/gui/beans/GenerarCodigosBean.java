/*
 * Holds options for code generation as a serializable, XStream-aliased bean with Lombok accessors,
 * with constructor defaults for every field.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("GenerarCodigosBean")
public class GenerarCodigosBean implements Serializable {

    private static final long serialVersionUID = -2792444405173276580L;

    private boolean pdf;
    private boolean avanzados;
    private String fichero;
    private String resultados;
    private String identificadores;
    private String separador;

    public GenerarCodigosBean() {
        setFichero(Misc.getDefaultUserFolder());
        // The results default is the user folder joined with the bundle text for "resultados",
        // lower-cased with Misc's locale.
        setResultados(Paths.get(Misc.getDefaultUserFolder(),
                Misc.getBundle("resultados").toLowerCase(Misc.getLocale())).toString());
        setIdentificadores(Misc.getDefaultUserFolder());
        // Entries default to a semicolon separator.
        setSeparador(";");
        setPdf(true);
        setAvanzados(false);
    }

}
