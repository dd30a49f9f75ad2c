/*
 * Builds the options dialog for a merit listing of students. The constructor reads the form
 * layout, then wires two radio buttons for sort order and three display checkboxes, then restores
 * the last saved choices. cargarParametros copies a stored ListadoMeritosAlumnosBean into the
 * controls, and guardarParametros copies the controls into a new bean that is saved to
 * ficheroBean. The two methods must therefore map the same fields. In evaluation mode the format
 * combo is disabled and set to PDF.
 */
package com.midanix.tcap.gui.listados;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.EnumData;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.gui.beans.ListadoMeritosAlumnosBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Paths;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Listado méritos alumnos.
 */
@Component
@Scope("prototype")
public class ListadoMeritosAlumnos extends AbstractAplReport {
	private static final long serialVersionUID = 3318222393291451777L;

	@Autowired
	private MeritoRepository meritoRepository;

	private JCheckBox chkMostrarAdmitidos;
	private JCheckBox chkMostrarNombre;
	private JCheckBox chkMostrarPuntuaciones;

	private JRadioButton radAlfabetico;
	private JRadioButton radPuntuacion;

	/**
	 * Constructor.
	 *
	 * @param padre Ventana padre
	 */
	public ListadoMeritosAlumnos(final Window padre) {
		super(padre, "jfd/ListadoMeritosAlumnos.jfd", "ListadoMeritosAlumnos", false, true, false);
		// iniciarComponentes must run first, because the focus policy, ajustarControles and
		// cargarParametros all use the fields it assigns.
		iniciarComponentes();
		// The tab order covers only the sort and display options. The format combo and the file
		// field are not in this list.
		setFocusTraversalPolicy(new java.awt.Component[] { radAlfabetico, radPuntuacion, chkMostrarAdmitidos, chkMostrarNombre, chkMostrarPuntuaciones });
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void setFoco() {
		radAlfabetico.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Evaluation mode locks the format combo. cargarParametros also selects PDF in that mode,
		// so the user cannot choose another format.
		if (UserData.getInstance().isModoEvaluacion()) {
			cmbFormato.setEnabled(false);
		}
		// Focus goes to the alphabetical radio after the base class has adjusted its own controls.
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected void cargarParametros() {
		ListadoMeritosAlumnosBean bean = getBean(ListadoMeritosAlumnosBean.class);
		// Orden
		if (bean.isOrdenPuntuacion()) {
			radPuntuacion.setSelected(true);
		} else {
			radAlfabetico.setSelected(true);
		}
		chkMostrarAdmitidos.setSelected(bean.isMostrarAdmitidos());
		chkMostrarNombre.setSelected(bean.isMostrarNombre());
		chkMostrarPuntuaciones.setSelected(bean.isMostrarPuntuaciones());
		// In evaluation mode the stored format is ignored and PDF is shown instead.
		cmbFormato.setSelectedItem(UserData.getInstance().isModoEvaluacion() ? EnumData.FormatoListado.PDF : bean.getFormato());
		// With no stored file, the default path is the user folder, the bundle listing name, a dot
		// and the extension of the stored format. A null format falls back to the PDF extension,
		// which gives a .pdf file name in the default folder.
		if (bean.getFichero() == null) {
			texFichero.setText(
					Paths.get(Misc.getDefaultUserFolder(), Misc.getBundle("ListadoMeritosAlumnos.listado") + "." + (bean.getFormato() == null ? EnumData.FormatoListado.PDF.getExtension() : bean.getFormato().getExtension())).toString());
		} else {
			// A stored path is used exactly as saved, whatever format is now selected.
			texFichero.setText(bean.getFichero());
		}
	}

	@Override
	protected boolean comprobar() {
		// Returns true unconditionally, so this window adds no check of its own before generation.
		return true;
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected JasperPrint generarInforme() throws JRException {
		return null;
	}

	@Override
	protected void guardarParametros() {
		// A new bean is filled from the current controls instead of updating the loaded one, so
		// every stored field reflects what is on screen.
		ListadoMeritosAlumnosBean bean = new ListadoMeritosAlumnosBean();
		// Only the puntuacion radio is recorded. Alphabetical order is stored as false.
		bean.setOrdenPuntuacion(radPuntuacion.isSelected());
		bean.setMostrarAdmitidos(chkMostrarAdmitidos.isSelected());
		bean.setMostrarNombre(chkMostrarNombre.isSelected());
		bean.setMostrarPuntuaciones(chkMostrarPuntuaciones.isSelected());
		bean.setFormato(cmbFormato.getSelectedItem());
		bean.setFichero(texFichero.getText());

		Misc.saveBean(ficheroBean, bean);
	}

	@Override
	protected void setParametros() {
		// Resets parametros to the defaults from TCapMisc and adds no keys of its own.
		parametros = TCapMisc.getDefaultParameters();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Iniciar componentes.
	 */
	private void iniciarComponentes() {
		getPanel("pnlOrden", "orden");
		radAlfabetico = getRadioButton("radAlfabetico", null);
		radPuntuacion = getRadioButton("radPuntuacion", null);
		chkMostrarAdmitidos = getCheckBox("chkMostrarAdmitidos");
		chkMostrarNombre = getCheckBox("chkMostrarNombre");
		chkMostrarPuntuaciones = getCheckBox("chkMostrarPuntuaciones");

		// The title is set and the window is sized against the main application panel only after
		// all components exist.
		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Manejado de teclado para la ventana.
	 */
	private class KeyHandler extends ReportKeyHandler {

		private KeyHandler() {
			super(ListadoMeritosAlumnos.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			// Each key press goes first to the application-wide handler and then to the base
			// report handler, so global shortcuts are seen before report ones.
			TCap.getInstance().fireKeyHandler(e);
			super.keyPressed(e);
		}

	}

}
