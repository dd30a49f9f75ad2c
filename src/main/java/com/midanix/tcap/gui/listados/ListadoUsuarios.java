/*
 * Produces a listing of users filtered by a name typed into the description field. The "groups"
 * checkbox switches to a grouped template. generarInforme queries UsuarioRepository with the
 * filter and, when rows come back, builds parameters from the row count and fills a Jasper report.
 * Nothing is persisted: cargarParametros only builds a default output path and guardarParametros
 * is empty. The clear button is enabled only while the filter field has text. ajustarControles,
 * setValoresDefecto and the key handler each keep it in step.
 */
package com.midanix.tcap.gui.listados;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.db.repository.dto.UsuarioDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Listado de usuarios.
 */
@Component
@Scope("prototype")
public class ListadoUsuarios extends AbstractAplReport {
	private static final long serialVersionUID = 5531942348561288311L;

	@Autowired
	private UsuarioRepository usuarioRepository;

	private JCheckBox chkGrupos;

	/**
	 * Constructor.
	 *
	 * @param padre Ventana padre
	 */
	public ListadoUsuarios(final Window padre) {
		super(padre, "jfd/ListadoUsuarios.jfd", "ListadoUsuarios", false, false, true, false, true, false);
		iniciarComponentes();
		// Unlike the merit listing, the tab order also reaches the format combo and the output
		// file field.
		setFocusTraversalPolicy(new java.awt.Component[] { texDescripcion, chkGrupos, cmbFormato, texFichero });
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void setFoco() {
		texDescripcion.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		// Clear is enabled only while there is filter text to clear.
		btnLimpiar.setEnabled(!texDescripcion.isEmpty());
		setFoco();
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected void cargarParametros() {
		// Builds the default output path from the user folder, the separator, the listing name and
		// the extension of the selected format, for example a .pdf name when PDF is selected. It
		// relies on cmbFormato already having a selected item.
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoUsuarios.listado"), ".", cmbFormato.getSelectedItem().getExtension()));
	}

	@Override
	protected boolean comprobar() {
		return true;
	}

	@Override
	protected JasperPrint generarInforme() throws JRException {
		// Passes the filter text, two nulls and the groups flag. The flag decides whether group
		// data comes back.
		List<UsuarioDto> lista = usuarioRepository.findUsuariosBusqueda(texDescripcion.getText(), null, null, chkGrupos.isSelected());
		// When there are no rows, null is returned before any parameters are built.
		if (lista == null || lista.isEmpty()) {
			return null;
		}
		// Parameters are built here, not in setParametros(), because they need the row count.
		setParametros(lista.size());
		// With groups ticked the dedicated template is used. Otherwise the generic ListadoSimple
		// template is used, which needs title and column labels supplied as parameters.
		return rellenarInforme("/jasper/" + (chkGrupos.isSelected() ? "ListadoUsuarios.jasper" : "ListadoSimple.jasper"), parametros, lista, Misc.getBundle("ListadoUsuarios.listado"));
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected void guardarParametros() {
	}

	/**
	 * Left empty on purpose: the real work happens in the overload taking the row total.
	 */
	@Override
	protected void setParametros() {
		// Vacío ya que se establecen a la vez que se crean.
	}

	@Override
	protected void setValoresDefecto() {
		// After a reset the filter is empty, so there is nothing to clear.
		btnLimpiar.setEnabled(false);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/**
	 * Iniciar componentes.
	 */
	private void iniciarComponentes() {
		pnlDescripcion = getPanel("pnlDescripcion", "lblUsuario.text");
		// Binds the filter field to the nombre property of Usuario as a text document.
		texDescripcion.setDocumentType(Usuario.class, "nombre", AbstractAplField.DocumentType.TEXT);
		chkGrupos = getCheckBox("chkGrupos", "BuscarUsuarios.chkGrupos.text");

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Establecer parámetros.
	 *
	 * @param total Total registros
	 */
	private void setParametros(final int total) {
		// Starts again from the defaults on each call, so keys from an earlier run are dropped.
		parametros = TCapMisc.getDefaultParameters();
		// Only the generic template needs its title and the code and name column headings passed
		// in.
		if (!chkGrupos.isSelected()) {
			parametros.put("titulo", Misc.getBundle("ListadoUsuarios.title"));
			parametros.put("codigo", Misc.getBundle("lblUsuario.text"));
			parametros.put("nombre", Misc.getBundle("lblNombre.text"));
		}
		// The total is formatted through the bundle, with the count passed as a string. For
		// example, 12 rows give the message with "12" in it.
		parametros.put("total", Misc.getBundle("totalUsuarios", String.valueOf(total)));
	}

	/**
	 * Manejador del teclado.
	 */
	private class KeyHandler extends ReportKeyHandler {

		private KeyHandler() {
			super(ListadoUsuarios.this);
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Uses keyReleased so the text field already holds the typed or deleted character when
			// emptiness is checked. Only text-field events update the clear button.
			if (e.getComponent() instanceof AplTextField) {
				btnLimpiar.setEnabled(!texDescripcion.isEmpty());
			}
		}

	}

}
