/*
 * Builds a report dialog that lists centres through the generic ListadoSimple template; its only
 * inputs are the output format and file. The constructor builds the window, limits focus to those
 * two fields and sets the default file name. generarInforme queries without filters and then,
 * through the private setParametros overload, supplies the title, column labels and total that the
 * generic template prints. Users who are not administrators or coordinators get only their own
 * group's centres.
 */
package com.midanix.tcap.gui.listados;

import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.dto.CentroDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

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
 * Clase ListadoCentros
 * 
 */
@Component
@Scope("prototype")
public class ListadoCentros extends AbstractAplReport {

	private static final long serialVersionUID = -1260824856298469983L;

	@Autowired
	private CentroRepository centroRepository;

	/**
	 * Creates new form ListadoCentros
	 * 
	 * @param padre ventana padre
	 */
	public ListadoCentros(final Window padre) {
		// The boolean flags passed here differ from ListadoAsignaturas only in the third position.
		super(padre, "jfd/ListadoCentros.jfd", "ListadoCentros", false, false, false, false, true, false);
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
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoCentros.listado"), ".", cmbFormato.getSelectedItem().getExtension()));
	}// cargarparametros()

	@Override
	protected boolean comprobar() {
		return true;
	}// comprobar()

	@Override
	protected JasperPrint generarInforme() throws JRException {
		// The three trailing nulls leave the other search criteria empty, so only the group
		// restriction applies.
		final List<CentroDto> lista = centroRepository.findCentrosBusqueda(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId(), null, null, null);

		// Returns null instead of an empty report when nothing is found.
		if (lista == null || lista.isEmpty()) {
			return null;
		} else {
			setParametros(lista.size());
			return rellenarInforme("/jasper/ListadoSimple.jasper", parametros, lista);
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
	 * Rebuilds the map from the defaults each time, so nothing carries over between runs; for 12
	 * centres, "12" is passed into the totalCentros message.
	 */
	private void setParametros(final int total) {
		parametros = TCapMisc.getDefaultParameters();
		parametros.put("titulo", Misc.getBundle("ListadoCentros.title"));
		parametros.put("codigo", Misc.getBundle("lblSiglas.text"));
		parametros.put("nombre", Misc.getBundle("lblNombre.text"));
		parametros.put("total", Misc.getBundle("totalCentros", String.valueOf(total)));
	}// setParametros()
}// class ListadoCentros
