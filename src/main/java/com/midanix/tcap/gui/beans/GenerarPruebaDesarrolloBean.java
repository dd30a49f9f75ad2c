/*
 * Holds the settings for generating a test, with Lombok writing the accessors and XStream mapping
 * the class under its alias.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.tcap.db.type.Rango;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("GenerarPruebaDesarrolloBean")
@Getter
@Setter
public class GenerarPruebaDesarrolloBean implements Serializable
{
  private static final long serialVersionUID = 4560116119130799167L;

  private boolean omitir;
  private boolean configuracionTemas;
  private int totalPreguntas;
  private int modelos;
  private Date fechaOmitir;
  private List<Rango> configuracion;

  /**
   * Defaults to one model and no omission with no omission date. Topic configuration is on, and an
   * empty mutable Rango list means callers can add ranges without a null check.
   */
  public GenerarPruebaDesarrolloBean()
  {
    setModelos(1);
    setOmitir(false);
    setFechaOmitir(null);
    setConfiguracionTemas(true);
    setConfiguracion(new ArrayList<Rango>());
  }
}
