/*
 * Shows an exam's results as a table in a dialog and prints the same string rows as a Jasper
 * report. The constructor stores the rows, builds the table, suggests a PDF output file and sets
 * up the controls. generarInforme wraps each row in a Registro and fills the report with
 * parameters taken from the subject's center and the exam.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.repository.dto.ExamenDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;

import lombok.Setter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * TablaResultados un informe con la tabla de resultados de un examen.
 */
public class TablaResultados extends AbstractAplReport {
	private static final long serialVersionUID = -1968594641994849775L;

	private AplTable tblResultados;
	private AplTableModel modeloTabla;

	private final String[][] datos;
	private final Asignatura asignatura;
	private final ExamenDto examenDto;

	public TablaResultados(final Window padre, final String[][] datos, final Asignatura asignatura, final ExamenDto examenDto) {
		super(padre, "jfd/TablaResultados.jfd", "TablaResultados", false, false, false);

		this.datos = datos;
		this.asignatura = asignatura;
		this.examenDto = examenDto;

		// The exam description is appended before iniciarComponentes, which copies getTitulo into
		// the window title.
		setTitulo(getTitulo() + " " + examenDto.getDescripcion());
		iniciarComponentes();
		// Keyboard focus moves from the format selector to the file field.
		setFocusTraversalPolicy(new Component[] { cmbFormato, texFichero });

		cargarParametros();
		ajustarControles();
	}

	/**
	 * Cierra la ventana.
	 */
	@Override
	public void salir() {
		dispose();
	}

	/**
	 * Situa el foco por defecto en el componente adecuado.
	 */
	@Override
	public void setFoco() {
		cmbFormato.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		ajustarCarga();
		controles.activar();
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), 1);
	}

	protected void cargarParametros() {
		cmbFormato.setSelectedItem(EnumData.FormatoListado.PDF);
		// The default output path is the user folder plus the bundle file name plus the PDF
		// extension.
		texFichero.setText(Paths.get(Misc.getDefaultUserFolder(), Misc.getBundle("TablaResultados.fichero") + "." + EnumData.FormatoListado.PDF.getExtension()).toString());
	}

	protected boolean comprobar() {
		return true;
	}

	protected JasperPrint generarInforme() throws JRException {
		// Each data row becomes one Registro; no rows means no report is filled and null is
		// returned.
		List<Registro> lista = Arrays.asList(datos).stream().map(ss -> new Registro(ss)).collect(Collectors.toList());

		if (lista != null && !lista.isEmpty()) {
			setParametros();
			return rellenarInforme("/jasper/TablaResultados.jasper", parametros, lista);
		}

		return null;
	}

	protected void guardarParametros() {}

	/**
	 * Parameters are rebuilt from the defaults for every report; the logo is added only when the
	 * center has an image.
	 */
	protected void setParametros() {
		parametros = TCapMisc.getDefaultParameters();

		if (asignatura.getCentro().getImagen() != null)
			parametros.put("logo", asignatura.getCentro().getImagen().getImagenIcon().getImage());

		parametros.put("textoCentro", asignatura.getCentro().getNombre() + " (" + asignatura.getCentro().getCodigo() + ")");
		parametros.put("textoAsignatura", asignatura.getNombre() + " (" + asignatura.getCodigo() + ")");
		parametros.put("fecha", Misc.formatDate(TCapMisc.toDate(examenDto.getFecha())));
		parametros.put("tarea", examenDto.getDescripcion());
	}

	protected Set<ConstraintViolation<?>> validar(final Component component) {
		return null;
	}

	private void iniciarComponentes() {
		tblResultados = getTable("tblResultados");
		getLabel("lblRespuestas");

		iniciarTabla();
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	private void iniciarTabla() {
		// datos must hold at least one row, because the column count comes from the first row.
		ColumnConfig[] columnas = new ColumnConfig[datos[0].length];
		for (int i = 0; i < columnas.length; i++)
			columnas[i] = new ColumnConfig(String.valueOf(i), String.class);

		// Creamos el modelo de la tabla
		modeloTabla = new AplTableModel(columnas);
		for (int i = 0; i < datos.length; i++) {
			// Slot 0 holds the 1-based row number in place of datos[i][0], and the extra last slot
			// stays null, so {"x","A","B"} becomes {1,"A","B",null}.
			Object[] obj = new Object[datos[i].length + 1];
			obj[0] = i + 1;
			for (int j = 1; j < datos[i].length; j++)
				obj[j] = datos[i][j];
			modeloTabla.addRow(obj);
		}

		MiscComponent.initBasicTable(modeloTabla, tblResultados, new TCapTableCellRenderer());
		// Sorting is turned off, so rows keep the order of datos.
		tblResultados.setColumnSorting(false);
	}

	/**
	 * Registro de datos del listado
	 */
	public class Registro implements Serializable {
		private static final long serialVersionUID = 6321869145980986108L;

		@Setter
		private String[] registro;

		/**
		 * The varargs array is stored as given, one Registro for each data row.
		 */
		public Registro(String... registro) {
			setRegistro(registro);
		}

		/**
		 * An index past the end of the row gives null rather than an exception.
		 */
		public String getDato(final Integer i) {
			return (i < registro.length) ? registro[i] : null;
		}
	}
}
