/*
 * Holds a listing format and an output file, defaulting to PDF. It implements Serializable
 * directly instead of extending ReportBean, so it declares its own formato and fichero fields.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("PreguntasPruebasBean")
public class PreguntasPruebasBean implements Serializable {

    private static final long serialVersionUID = -1170985165710939413L;
    
    private EnumData.FormatoListado formato;
    private String fichero;

    public PreguntasPruebasBean() {
        super();

        setFormato(EnumData.FormatoListado.PDF);
        // The output file is the FileSystemView default directory joined with the
        // "PreguntasPruebas.listado" bundle text, a dot and the PDF extension.
        setFichero(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(),
         Misc.getBundle("PreguntasPruebas.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());
    }
}
