/*
 * Carries four Long identifiers with Lombok accessors; each is null until set, and XStream writes
 * the class under the alias RectificarBean.
 */
package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@XStreamAlias("RectificarBean")
public class RectificarBean implements Serializable {

	private static final long serialVersionUID = -3064421343059035317L;

	@Getter
	@Setter
	private Long idCentro;

	@Getter
	@Setter
	private Long idAsignatura;

	@Getter
	@Setter
	private Long idCurso;

	@Getter
	@Setter
	private Long idExamen;

}
