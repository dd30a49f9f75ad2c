/*
 * Carries the options for a matrix generation step: an answer count, three optional Long ids and
 * an output path, serialised by XStream under its alias.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("GenerarPruebaMatrizBean")
@Getter
@Setter
public class GenerarPruebaMatrizBean implements Serializable
{
  private static final long serialVersionUID = 8038545886694758202L;

  private int respuestas;
  private Long idCentro;
  private Long idAsignatura;
  private Long idCurso;
  private String fichero;

  public GenerarPruebaMatrizBean()
  {
    // The path starts at the folder from Misc.getDefaultUserFolder(). The ids stay null and
    // respuestas 0 until set.
    setFichero(Misc.getDefaultUserFolder());
  }
}
