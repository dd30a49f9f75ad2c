/*
 * Report settings with four display flags, the Long ids idCentro, idAsignatura, idCurso and
 * idExamen, and a separate importarExportar path. The ids stay null until they are set.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import javax.swing.filechooser.FileSystemView;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("NotasBean")
public class NotasBean extends ReportBean {

    private static final long serialVersionUID = -3188374233165711175L;
    
    private boolean ocultarDni;
    private boolean mostrarNombre;
    private boolean mostrarAciertos;
    private boolean mostrarCodigo;
    private Long idCentro;
    private Long idAsignatura;
    private Long idCurso;
    private Long idExamen;
    private String importarExportar;
    
    public NotasBean() {
        super();

        setFormato(EnumData.FormatoListado.PDF);
        setOcultarDni(false);
        setMostrarNombre(true);
        setMostrarAciertos(true);
        setMostrarCodigo(true);
        
        // Unlike the listing beans, fichero here is only the default directory with no file name,
        // and importarExportar starts with that same directory.
        setFichero(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
        setImportarExportar(FileSystemView.getFileSystemView().getDefaultDirectory().getPath());
    }
}
