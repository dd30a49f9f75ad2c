/*
 * Report settings for a student merit listing that add sort and display flags to ReportBean; all
 * four flags start true, and the output defaults to PDF.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("ListadoMeritosAlumnosBean")
public class ListadoMeritosAlumnosBean extends ReportBean {

    private static final long serialVersionUID = 1080774614145792075L;

    private boolean ordenPuntuacion;
    private boolean mostrarAdmitidos;
    private boolean mostrarNombre;
    private boolean mostrarPuntuaciones;

    public ListadoMeritosAlumnosBean() {
        super();

        setOrdenPuntuacion(true);
        setMostrarAdmitidos(true);
        setMostrarNombre(true);
        setMostrarPuntuaciones(true);
        setFormato(EnumData.FormatoListado.PDF);
        // The default file sits in the FileSystemView default directory and is named from the
        // "ListadoMeritosAlumnos.listado" bundle text plus the PDF extension. If the default
        // format changes, the extension here must change with it to stay matching.
        setFichero(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(), 
        Misc.getBundle("ListadoMeritosAlumnos.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());
    }
}
