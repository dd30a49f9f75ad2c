/*
 * Builds a report dialog that lists groups filtered by a description text, with a checkbox to
 * include users. The checkbox sets both the query flag and the template: ListadoGrupos.jasper when
 * checked, otherwise ListadoSimple.jasper with the title and column labels it needs. Limpiar is
 * enabled only while the description field has text, and that state is recomputed in
 * ajustarControles, on key release and on reset. Spring creates a new instance for each request.
 */
package com.midanix.tcap.gui.listados;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.repository.GrupoRepository;
import com.midanix.tcap.db.repository.dto.GrupoDto;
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
 * Clase ListadoGrupos
 * 
 */
@Component
@Scope("prototype")
public class ListadoGrupos extends AbstractAplReport {
	private static final long serialVersionUID = -1328078872654492604L;

	@Autowired
	private GrupoRepository grupoRepository;

	/**
	 * Read twice during generation, by the query and the template choice and by setParametros, so
	 * both see the same state.
	 */
	private JCheckBox chkUsuarios;

	/**
	 * Creates new form ListadoGrupos
	 * 
	 * @param padre ventana padre
	 */
	public ListadoGrupos(final Window padre) {
		super(padre, "jfd/ListadoGrupos.jfd", "ListadoGrupos", false, false, true, false, true, false);
		iniciarComponentes();
		setFocusTraversalPolicy(new java.awt.Component[] { texDescripcion, chkUsuarios, cmbFormato, texFichero, });
		ajustarControles();
		cargarParametros();
	}// constructor()

	@Override
	public void setFoco() {
		texDescripcion.requestFocus();
	}// setFoco()

	@Override
	protected void ajustarControles() {
		super.ajustarControles();

		// Checked here so that the first display reflects any text already in the description
		// field.
		btnLimpiar.setEnabled(!texDescripcion.isEmpty());

		setFoco();
	}// ajustarcontroles()

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}// ayuda()

	@Override
	protected void cargarParametros() {
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoGrupos.listado"), ".", cmbFormato.getSelectedItem().getExtension()));
	}// cargarparametros()

	@Override
	protected boolean comprobar() {
		return true;
	}// comprobar()

	@Override
	protected JasperPrint generarInforme() throws JRException {
		// The description text and the checkbox state go to the search; the two nulls leave the
		// other criteria unset.
		final List<GrupoDto> lista = grupoRepository.findGruposBusqueda(texDescripcion.getText(), null, null, chkUsuarios.isSelected());

		if (lista == null || lista.isEmpty()) {
			return null;
		} else {
			setParametros(lista.size());
			// The template file name is chosen from the checkbox, so the row data and the layout
			// always match.
			return rellenarInforme("/jasper/" + (chkUsuarios.isSelected() ? "ListadoGrupos.jasper" : "ListadoSimple.jasper"), parametros, lista, Misc.getBundle("ListadoGrupos.listado"));
		}// if(.. else
	}// generarinforme()

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new KeyHandler();
	}// createkeyhandler()

	@Override
	protected void guardarParametros() {
		// NOP
	}// guardarparametros()

	@Override
	protected void setParametros() {
		// NOP
	}// setparametros()

	@Override
	protected void setValoresDefecto() {
		// A reset disables Limpiar directly instead of re-reading the description field.
		btnLimpiar.setEnabled(false);
	}// setvalorespordefecto()

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}// validar()

	// PRIVADOS
	/**
	 * Crea los componentes de la ventana
	 */
	private void iniciarComponentes() {
		// Campo de descripción
		pnlDescripcion = getPanel("pnlDescripcion", "lblGrupo.text");

		// Ties the description field to the nombre field of the Grupo entity as plain text.
		texDescripcion.setDocumentType(Grupo.class, "nombre", AbstractAplField.DocumentType.TEXT);

		chkUsuarios = getCheckBox("chkUsuarios", "BuscarGrupos.chkUsuarios.text");

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}// iniciarComponentes()

	private void setParametros(final int total) {
		parametros = TCapMisc.getDefaultParameters();
		// Column labels are needed only by the generic template; the user layout gets just the
		// defaults and the total.
		if (!chkUsuarios.isSelected()) {
			parametros.put("titulo", Misc.getBundle("ListadoGrupos.title"));
			parametros.put("codigo", Misc.getBundle("lblGrupo.text"));
			parametros.put("nombre", Misc.getBundle("lblNombre.text"));
		}// if
		// For example, 5 matching groups passes "5" into the totalGrupos message.
		parametros.put("total", Misc.getBundle("totalGrupos", String.valueOf(total)));
	}// setParametros()

	private class KeyHandler extends ReportKeyHandler {
		private KeyHandler() {
			super(ListadoGrupos.this);
		}// constructor()

		@Override
		public void keyReleased(KeyEvent e) {
			// Only key releases in a text field affect Limpiar; other components are ignored.
			if (e.getComponent() instanceof AplTextField) {
				btnLimpiar.setEnabled(!texDescripcion.isEmpty());
			}// if
		}// keyReleased()
	}// class KeyHandler
}// class ListadoGrupos
