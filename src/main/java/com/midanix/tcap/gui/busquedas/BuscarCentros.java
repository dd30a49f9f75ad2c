/*
 * Shows a dialog that lists centres with their code and name and has no filter controls: the
 * button bar is hidden, and the search runs as soon as Spring has injected the repository. Admins
 * and coordinators query with a null centre filter, and other users with their group's id.
 * getCentro reloads the Centro for the selected row from the hidden id column.
 */
package com.midanix.tcap.gui.busquedas;

import com.midanix.base.model.FindValue;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplSearch;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.dto.CentroDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class BuscarCentros extends AbstractAplSearch<AplTextField> {

	private static final long serialVersionUID = 2860928105987437569L;

	/**
	 * Model column indexes; column 0 holds the row number, and ID is read back by getCentro.
	 */
	private static final int SIGLAS = 1;
	private static final int NOMBRE = 2;
	private static final int ID = 3;

	@Autowired
	private CentroRepository centroRepository;

	public BuscarCentros(final Window padre) {
		super(padre, "jfd/BuscarCentros.jfd", "BuscarCentros", null, false, false, false);

		iniciarComponentes();
	}

	/*
	 * Metodos publicos
	 */
	public Centro getCentro() {
		// Null when no row is selected, or when the repository finds no centre for the stored id.
		return tblResultado.getSelectedRow() == -1 ? null
				: centroRepository.findById((Long) modeloTabla.getValueAt(tblResultado.getSelectedRow(), ID)).orElse(null);
	}

	@Deprecated
	@Override
	public FindValue getFindValue() {
		return null;
	}

	public void setFoco() {
		pnlGeneral.requestFocus();
	}

	/*
	 * AbstractAplSearch
	 */
	@Override
	protected void ajustarControles() {
		super.ajustarControles();

		// The status shows the row count through the totalCentros message and is cleared for an
		// empty table.
		lblEstado.setText(
				tblResultado.getRowCount() == 0 ? null
						: Misc.getBundle("totalCentros", // key
								new String[] { String.valueOf(tblResultado.getRowCount()) }) // values
				);
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog( //
				this, // parentComponent
				Misc.getBundle("msg.enDesarrolloAyuda"), // message
				Misc.getBundle("msg.informacion"), // title
				JOptionPane.INFORMATION_MESSAGE // messageType
				);
	}

	@Override
	protected List<CentroDto> buscarResultados() {
		final Long centroId;

		if (UserData.getInstance().isAdminOrCoordinador()) {
			centroId = null;
		} else {
			centroId = UserData.getInstance().getGrupo().getId();
		}

		// Only the first filter argument carries a value; the other three are passed as null.
		return centroRepository.findCentrosBusqueda(
				centroId
				, null
				, null
				, null
				);
	}

	@Override
	protected void buscarUltimaPagina() {
		// do nothing
	}

	@Override
	protected void iniciarTabla() {
		modeloTabla = new AplTableModel(new ColumnConfig[] {
				new ColumnConfig("", String.class), //
				new ColumnConfig(Misc.getBundle("lblSiglas.text"), String.class), //
				new ColumnConfig(Misc.getBundle("lblNombre.text"), String.class), //
				new ColumnConfig("", Long.class), //
		});

		MiscComponent.initBasicTable(modeloTabla, tblResultado, new TCapTableCellRenderer());
	}

	@Override
	protected boolean isNavegacion() {
		return false;
	}

	@Override
	protected void mostrarResultados(final List<?> list) {
		// Numbering is 1-based and continues from earlier pages: page 3 with a page size of 20
		// starts at 41.
		int i = (paginaActual - 1) * getPaginacion();
		final Object[] datos = new Object[modeloTabla.getColumnCount()];

		for (final CentroDto dto : cast(CentroDto.class, list)) {
			i++;
			datos[0] = i;
			datos[1] = dto.getCodigo();
			datos[2] = dto.getNombre();
			datos[3] = dto.getId();

			modeloTabla.addRow(datos);
		}

		// Width percentages; the id column gets 0.
		MiscComponent.resizeTableColumns(tblResultado, modeloTabla, new int[] { // columnWidthPercent
				15, // SIGLAS
				50, // NOMBRE
				0, // ID
		}, new int[0] // columnMaxWidth
				);
	}

	@Override
	protected void setValoresDefecto() {
		modeloTabla.removeAll();

		lblEstado.setText(null);
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	/*
	 * private
	 */
	private void iniciarComponentes() {
		// Hides the whole panel that holds the show button, since the search is started from init
		// instead.
		btnMostrar.getParent().setVisible(false);

		setTitle(getTitulo());

		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Runs after injection, so centroRepository is set when the automatic search queries it.
	 */
	@PostConstruct
	private void init() {
		btnMostrar.doClick();

		setVisible(true);
	}
}
