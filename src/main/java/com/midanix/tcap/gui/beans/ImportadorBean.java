/*
 * Import settings (a format, a file path and a separator) that Lombok exposes through getters and
 * setters and XStream writes under the alias ImportadorBean.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("ImportadorBean")
public class ImportadorBean implements Serializable {

    private static final long serialVersionUID = 1109360516096299655L;

    private TCapMisc.Formato formato;
    private String fichero;
    private String separador;

    /**
     * Starts as TXT, with the folder from Misc.getDefaultUserFolder and a semicolon separator;
     * subclasses call this first and may then override these values.
     */
    public ImportadorBean() {
        super();
        
        setFormato(TCapMisc.Formato.TXT);
        setFichero(Misc.getDefaultUserFolder());
        setSeparador(";");
    }
}
