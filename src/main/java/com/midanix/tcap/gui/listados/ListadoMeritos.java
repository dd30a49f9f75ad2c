/*
 * Builds a report dialog that lists the merits of one centre, fixed when the dialog is created,
 * using the generic ListadoSimple template. The dialog has no filters; the user chooses only the
 * output format and file, and Limpiar is hidden. On generation it queries by the stored centre id
 * and then supplies the title, column labels and total that the template prints. Returns no report
 * when the centre has no merits.
 */
package com.midanix.tcap.gui.listados;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.MeritoRepository;
import com.midanix.tcap.db.repository.dto.MeritoDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Clase ListadoMeritos
 * 
 */
@Component
@Scope("prototype")
public class ListadoMeritos extends AbstractAplReport {
	private static final long serialVersionUID = -5071457579452164783L;

	@Autowired
	private MeritoRepository meritoRepository;

	/**
	 * Set once in the constructor and passed unchanged to every query, so changing the centre
	 * means opening a new dialog.
	 */
	private final Long idCentro;

	/**
	 * Creates new form ListadoMeritos
	 * 
	 * @param padre ventana padre
	 * @param idCentro identificador del centro
	 */
	public ListadoMeritos(final Window padre, final Long idCentro) {
		super(padre, "jfd/ListadoMeritos.jfd", "ListadoMeritos", false, false, false, false, true, false);
		// Stored before iniciarComponentes and the remaining setup run.
		this.idCentro = idCentro;
		iniciarComponentes();
		setFocusTraversalPolicy(new java.awt.Component[] { cmbFormato, texFichero });
		ajustarControles();
		cargarParametros();
	}// constructor()

	@Override
	public void setFoco() {
		cmbFormato.requestFocus();
	}// setFoco()

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		setFoco();
	}// ajustarcontroles()

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}// ayuda()

	@Override
	protected void cargarParametros() {
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoMeritos.listado"), ".", cmbFormato.getSelectedItem().getExtension()));
	}// cargarparametros()

	@Override
	protected boolean comprobar() {
		return true;
	}// comprobar()

	@Override
	protected JasperPrint generarInforme() throws JRException {
		// The stored centre id is the only search criterion.
		final List<MeritoDto> lista = meritoRepository.findMeritosBusqueda(idCentro);

		if (lista == null || lista.isEmpty()) {
			return null;
		} else {
			setParametros(lista.size());
			// The extra bundle text is passed along with the template, the parameters and the
			// rows, as in ListadoGrupos.
			return rellenarInforme("/jasper/ListadoSimple.jasper", parametros, lista, Misc.getBundle("ListadoMeritos.listado"));
		}// if(.. else
	}// generarinforme()

	@Override
	protected void guardarParametros() {
		// NOP
	}// guardarparametros()

	@Override
	protected void setParametros() {
		// NOP
	}// setparametros()

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}// validar()

	// PRIVADOS
	/**
	 * Crea los componentes de la ventana
	 * 
	 */
	private void iniciarComponentes() {
		// Hidden because the form has no filter to clear.
		btnLimpiar.setVisible(false);

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}// iniciarComponentes()

	/**
	 * Rebuilds the map from the defaults each time; for 8 merits, "8" is passed into the
	 * totalMeritos message.
	 */
	private void setParametros(final int total) {
		parametros = TCapMisc.getDefaultParameters();
		parametros.put("titulo", Misc.getBundle("ListadoMeritos.title"));
		parametros.put("codigo", Misc.getBundle("lblMerito.text"));
		parametros.put("nombre", Misc.getBundle("lblNombre.text"));
		parametros.put("total", Misc.getBundle("totalMeritos", String.valueOf(total)));
	}// setParametros()
}// class ListadoMeritos
