/*
 * Adds flags choosing which student fields take part, and a name layout, to the import settings.
 * Its constructor runs the parent defaults first and then overrides the format.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("ImportarExportarAlumnosBean")
public class ImportarExportarAlumnosBean extends ImportadorBean {

    private static final long serialVersionUID = -8284413082268742263L;
    
    private boolean identificador;
    private boolean niu;
    private boolean correo;
    private boolean sexo;
    private boolean movil;
    private boolean observaciones;
    private TCapMisc.FormatoNombre formatoNombre;

    public ImportarExportarAlumnosBean() {
        super();
                
        // Replaces the TXT format set by ImportadorBean with CSV; the file and separator keep the
        // parent defaults, and every flag starts false.
        setFormato(TCapMisc.Formato.CSV);
        setFormatoNombre(TCapMisc.FormatoNombre.NOMBRE_APELLIDOS);
        setIdentificador(false);
        setNiu(false);
        setCorreo(false);
        setSexo(false);
        setMovil(false);
        setObservaciones(false);
    }
}
