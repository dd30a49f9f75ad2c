package com.midanix.components.form.report;

import com.midanix.components.misc.EnumData;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * Parámetros comunes que guardan los informes entre usos: el formato de salida y el fichero en el
 * que se guarda el informe.
 */
@Getter
@Setter
public class ReportBean implements Serializable {

	/**
	 * Changing this id makes instances serialized under the old id fail to deserialize.
	 */
	private static final long serialVersionUID = 5208462930416283921L;

	/** Formato de salida del informe. */
	private EnumData.FormatoListado formato;

	/** Ruta del fichero de salida. */
	private String fichero;
}
