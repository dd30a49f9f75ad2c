/*
 * Builds a report dialog that lists courses, filtered by centre, subject and a description text,
 * and fills the ListadoAsignaturas Jasper template with them. Spring creates a new instance for
 * each request, and init then loads the centre combo in a background worker and shows the window.
 * Choosing a centre resets the subject combo to its "todas" entry and, for a specific centre,
 * reloads that centre's subjects in another worker. The cargando flag is shared between the centre
 * loader and ItemHandler. In both combos, index 0 is the "all" entry, and it becomes a null id in
 * the course query.
 */
package com.midanix.tcap.gui.listados;

import com.midanix.components.AbstractAplField;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplReport;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoDto;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.validation.ConstraintViolation;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ListadoAsignaturas extends AbstractAplReport {
	private static final long serialVersionUID = 2404794096511226541L;

	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository	 centroRepository;
	@Autowired
	private CursoRepository		 cursoRepository;

	private AplComboBox<Object> cmbCentro;
	private AplComboBox<Object> cmbAsignatura;

	/**
	 * True only while the centre loader appends items; ItemHandler ignores selection events in
	 * that window, so filling the centre combo does not clear or reload subjects.
	 */
	private boolean cargando = false;

	/**
	 * Creates new form ListadoAsignaturas
	 * 
	 * @param padre ventana padre
	 */
	public ListadoAsignaturas(final Window padre) {
		super(padre, "jfd/ListadoAsignaturas.jfd", "ListadoAsignaturas", false, false, true, false, true, false);
		setTextos(new String[] { "lblAsignatura.text", "lblNombre.text", "texNombre.toolTipText", null, null, null }, new String[] {});
		iniciarComponentes();
		// Focus order runs through the two filters and the description, then the output format and
		// file fields.
		setFocusTraversalPolicy(new java.awt.Component[] { cmbCentro, cmbAsignatura, texDescripcion, cmbFormato, texFichero, });
		ajustarControles();
		// Runs last because the default file name depends on the format combo, which the base form
		// prepares.
		cargarParametros();
	}// constructor()

	@Override
	public void setFoco() {
		cmbCentro.requestFocus();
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
		// The default path is the user folder, the file separator, the report name, a dot and the
		// extension of the currently selected format, so cmbFormato must already have a selection
		// here.
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator, Misc.getBundle("ListadoAsignaturas.listado"), ".", cmbFormato.getSelectedItem().getExtension()));
	}// cargarparametros()

	@Override
	protected boolean comprobar() {
		return true;
	}// comprobar()

	@Override
	protected JasperPrint generarInforme() throws JRException {
		// Always scoped to the logged-in user's group; the centre and subject ids are null when
		// their combo sits on index 0.
		final List<CursoDto> lista = cursoRepository.findCursosBusqueda(UserData.getInstance().getGrupo().getId(), getCentroId(), getAsignaturaId(),
				texDescripcion.getText());

		// Returns null instead of an empty report when no course matches.
		if (lista == null || lista.isEmpty()) {
			return null;
		} else {
			// The private overload must fill parametros before rellenarInforme reads it.
			setParametros(lista.size());
			return rellenarInforme("/jasper/ListadoAsignaturas.jasper", parametros, lista);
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
		// Putting the centre back on index 0 fires ItemHandler if the selection changes, which
		// empties the subject combo down to "todas" again.
		cmbCentro.setSelectedIndex(0);
		cmbAsignatura.setSelectedIndex(0);
	}// setvalorespordefecto()

	@Override
	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}// validar()

	// PRIVADOS
	private void ajustarLimpiar() {
		// Activar o desactivar el botón Limpiar
		btnLimpiar.setEnabled(cmbCentro.getSelectedIndex() != 0 || !texDescripcion.isEmpty());
	}// ajustarLimpiar()

	/**
	 * The query runs in construct, with the centre id read from the combo's selection at that
	 * moment, and finished appends the results. It relies on ItemHandler having already reset the
	 * combo, or subjects from two centres would pile up.
	 */
	private void cargarAsignaturas() {
		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(CLASE + ".cargarAsignaturas") {
			@Override
			public List<AsignaturaItemDto> construct() {
				return asignaturaRepository.findAsignaturas(getCentroId());
			}// construct()

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				if (lista != null) { // Cargar los datos en el combo
					for (final AsignaturaItemDto dto : lista) {
						cmbAsignatura.addItem(dto);
					}// for
				}// if
			}// finished()
		};// worker
		// Queued against the content pane, as the centre loader is.
		worker.queue(getContentPane());
	}// cargarAsignaturas()

	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(CLASE + ".cargarCentros") {
			@Override
			public List<CentroItemDto> construct() {
				// Administrators and coordinators pass a null group and get every centre; other
				// users get only their own group's centres.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}// construct()

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista != null) { // Cargar los datos en el combo
					// Set before appending so that each addItem cannot trigger a subject reload,
					// and cleared once all are added.
					cargando = true;
					for (final CentroItemDto dto : lista) {
						cmbCentro.addItem(dto);
					}// for
					cargando = false;
				}// if
				// Runs even when the list is null, so the window always starts with Limpiar off.
				btnLimpiar.setEnabled(false);
			}// finished()
		};// worker
		worker.queue(getContentPane());
	}// cargarCentros()

	private Long getAsignaturaId() {
		// Index 0 means all and gives null; otherwise the selected DTO's id, for example the id of
		// the first loaded centre when index 1 is selected.
		return cmbAsignatura.getSelectedIndex() == 0 ? null : ((AsignaturaItemDto)cmbAsignatura.getSelectedItem()).getId();
	}// getAsignaturaId()

	private Long getCentroId() {
		return cmbCentro.getSelectedIndex() == 0 ? null : ((CentroItemDto)cmbCentro.getSelectedItem()).getId();
	}// getCentroId()

	/**
	 * Crea los componentes de la ventana
	 */
	private void iniciarComponentes() {
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		// Inserted before any centre so that index 0 is always the all entry, as getCentroId and
		// getAsignaturaId assume.
		cmbCentro.addItem(Misc.getBundle("todos"));
		// The prototype fixes the combo width at ten characters instead of measuring every loaded
		// centre name.
		cmbCentro.setPrototypeDisplayValue("XXXXXXXXXX");
		// Only the centre combo drives reloads; subject changes need no listener because they are
		// read at generation time.
		cmbCentro.addItemListener(new ItemHandler());

		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		cmbAsignatura.addItem(Misc.getBundle("todas"));
		cmbAsignatura.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

		// Campo de descripción
		pnlDescripcion = getPanel("pnlDescripcion", "lblAsignatura.text");

		// Ties the description field to the nombre field of the Asignatura entity as plain text.
		texDescripcion.setDocumentType(Asignatura.class, "nombre", AbstractAplField.DocumentType.TEXT);

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}// iniciarComponentes()

	/**
	 * Runs after Spring injects the repositories; the constructor cannot load centres because
	 * centroRepository is still unset there.
	 */
	@PostConstruct
	private void init() {
		cargarCentros();
		setVisible(true);
	}// init()

	private void setParametros(final int total) {
		parametros = TCapMisc.getDefaultParameters();
		parametros.put("total", Misc.getBundle("totalCursosGrupos", String.valueOf(total)));

		if(cmbCentro.getSelectedIndex() != 0) {
			final Centro centro = centroRepository.findById(((CentroItemDto)cmbCentro.getSelectedItem()).getId()).orElse(null);
			if(centro.getImagen() != null) {
				parametros.put("logo", centro.getImagen().getImagenIcon().getImage());
			}// if
		}// if
	}// setParametros()

	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Reacts only to the SELECTED half of a change, not during centre loading, and not
			// before cmbAsignatura exists, since this listener is attached before that combo is
			// created.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando && cmbAsignatura != null) {
				cmbAsignatura.removeAllItems();
				cmbAsignatura.addItem(Misc.getBundle("todas"));

				// Ajustar los botones
				ajustarLimpiar();

				if (cmbCentro.getSelectedIndex() != 0) {
					cargarAsignaturas();
				}// if
			}// if
		}// itemStateChanged()
	}// class ItemHandler

	/**
	 * Replaces the base key handler so that any key released in a text field recomputes whether
	 * Limpiar is enabled.
	 */
	private class KeyHandler extends ReportKeyHandler {
		private KeyHandler() {
			super(ListadoAsignaturas.this);
		}// constructor()

		@Override
		public void keyReleased(KeyEvent e) {
			if(e.getComponent() instanceof AplTextField) {
				ajustarLimpiar();
			}// if
		}// keyReleased()
	}// class KeyHandler
}// class ListadoAsignaturas
