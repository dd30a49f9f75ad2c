/*
 * Holds three nullable Long identifiers for test history selection; Lombok writes the accessors
 * and XStream maps the class under its alias.
 */
package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("HistorialPruebasBean")
@Getter
@Setter
public class HistorialPruebasBean implements Serializable
{
  private static final long serialVersionUID = -556281803910264800L;

  private Long idCentro;
  private Long idAsignatura;
  private Long idCurso;
}
