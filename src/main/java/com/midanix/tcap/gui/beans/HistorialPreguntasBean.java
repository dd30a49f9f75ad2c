/*
 * Extends ReportBean with defaults for a question history listing: PDF output written to a file in
 * the user's default directory.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.form.report.ReportBean;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.nio.file.Paths;

import javax.swing.filechooser.FileSystemView;

@XStreamAlias("HistorialPreguntasBean")
public class HistorialPreguntasBean extends ReportBean
{
  private static final long serialVersionUID = 1420773725335564063L;

  public HistorialPreguntasBean()
  {
    setFormato(EnumData.FormatoListado.PDF);
    // Joins that directory with the bundle text for the listing name, a dot and the PDF extension,
    // so the file name matches the PDF format set just above.
    setFichero(Paths.get(FileSystemView.getFileSystemView().getDefaultDirectory().getPath(),
      Misc.getBundle("HistorialPreguntas.listado") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());
  }
}
