package com.midanix.components.form.report;

import java.util.List;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

/**
 * Origen de datos de los informes: cada elemento de la lista es una fila y cada campo del informe
 * se lee de la propiedad del mismo nombre del elemento.
 */
public class DataSource extends JRBeanCollectionDataSource {

	/**
	 * Crea el origen de datos.
	 * 
	 * @param lista Lista con los datos del informe.
	 */
	public DataSource(final List<?> lista) {
		// Each list element is one report row; an empty list gives a report with no detail rows.
		super(lista);
	}
}
