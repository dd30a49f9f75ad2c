/*
 * Report settings for a grades listing that add the Long ids idCentro, idAsignatura and idCurso to
 * ReportBean; the ids start null, and the output defaults to PDF.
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
@XStreamAlias("ListadoNotasBean")
public class ListadoNotasBean extends ReportBean {
    
    private static final long serialVersionUID = -327602190130765866L;
    
    private Long idCentro;
    private Long idAsignatura;
    private Long idCurso;
    
    public ListadoNotasBean() {
        super();

        setFormato(EnumData.FormatoListado.PDF);
        // Uses the same pattern as the other listing beans: the FileSystemView default directory,
        // joined with the "ListadoNotas.listado" bundle text and the PDF extension.
        setFichero(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(), 
         Misc.getBundle("ListadoNotas.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());
    }
}
