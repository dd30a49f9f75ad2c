/*
 * Shows a Spring prototype-scoped report dialog that lists students filtered by centre, subject,
 * course, DNI, identifier and name, and fills a Jasper template with the results. The constructor
 * builds the fields. The @PostConstruct init runs only after the repositories are injected, and it
 * loads centres and shows the dialog. The three combos cascade: index 0 of each holds an "all"
 * label that maps to a null id. Choosing a centre reloads subjects, and choosing a subject reloads
 * courses. Loading runs through AbstractAplSwingWorker, whose construct queries and finished adds
 * items, with cargando raised around those adds.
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
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.db.entity.Centro;
import com.midanix.tcap.db.repository.AlumnoCursoRepository;
import com.midanix.tcap.db.repository.AsignaturaRepository;
import com.midanix.tcap.db.repository.CentroRepository;
import com.midanix.tcap.db.repository.CursoRepository;
import com.midanix.tcap.db.repository.dto.AlumnoCursoFindDto;
import com.midanix.tcap.db.repository.dto.AsignaturaItemDto;
import com.midanix.tcap.db.repository.dto.CentroItemDto;
import com.midanix.tcap.db.repository.dto.CursoItemDto;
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
public class ListadoAlumnos extends AbstractAplReport {
	private static final long serialVersionUID = -861000692026993186L;
	private AplComboBox<Object> cmbCentro;
	private AplComboBox<Object> cmbAsignatura;
	private AplComboBox<Object> cmbCurso;
	private AplTextField texDni;
	private AplTextField texIdentificador;
	private final ItemHandler itemHandler = new ItemHandler();

	// repositorios
	@Autowired
	private AlumnoCursoRepository alumnoCursoRepository;
	@Autowired
	private AsignaturaRepository asignaturaRepository;
	@Autowired
	private CentroRepository centroRepository;
	@Autowired
	private CursoRepository cursoRepository;

	/**
	 * Raised while a worker's finished adds items, so selection events fired then do not trigger
	 * cascading reloads.
	 */
	private boolean cargando = false;

	public ListadoAlumnos(final Window padre) {
		super(padre, "jfd/ListadoAlumnos.jfd", "ListadoAlumnos", false, false, true, false, true, false);
		iniciarComponentes();
		// Focus moves through the filters first, then the inherited description, format and file
		// fields.
		setFocusTraversalPolicy(
				new java.awt.Component[] { cmbCentro, cmbAsignatura, cmbCurso, texDni,
						texIdentificador, texDescripcion, cmbFormato, texFichero });
		ajustarControles();
		cargarParametros();
	}

	@Override
	public void setFoco() {
		cmbCentro.requestFocus();
	}

	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		setFoco();
	}

	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"), Misc.getBundle("msg.informacion"),
				JOptionPane.INFORMATION_MESSAGE);
	}

	protected void cargarParametros() {
		// Default output path: user folder, separator, localized list name, a dot, then the
		// selected format's extension, e.g. ending in ".pdf" for a format whose extension is
		// "pdf".
		texFichero.setText(Misc.buildString(Misc.getDefaultUserFolder(), File.separator,
				Misc.getBundle("ListadoAlumnos.listado"), ".", cmbFormato.getSelectedItem().getExtension()));
	}

	protected boolean comprobar() {
		return true;
	}

	protected JasperPrint generarInforme() throws JRException {
		// Null ids from the getters mean "all" for that filter.
		final List<AlumnoCursoFindDto> lista = alumnoCursoRepository.findAlumnosBusqueda(getCentroId(),
				getAsignaturaId(), getCursoId(), texDni.getText(), texIdentificador.getNumber(),
				texDescripcion.getText());
		// A null or empty result returns null without building parameters or filling the template.
		if (lista != null && !lista.isEmpty()) {
			setParametros(lista.size());
			return rellenarInforme("/jasper/ListadoAlumnos.jasper", parametros, lista);
		}
		return null;
	}

	@Override
	protected ReportKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	protected void guardarParametros() {
	}

	protected void setParametros() {
	}

	protected void setValoresDefecto() {
		cmbCentro.setSelectedIndex(0);
		cmbAsignatura.setSelectedIndex(0);
		lblEstado.setText(null);
	}

	protected Set<ConstraintViolation<?>> validar(final java.awt.Component component) {
		return null;
	}

	private void ajustarLimpiar() {
		// Enabled when a specific centre is chosen or the DNI, identifier or description field has
		// text.
		btnLimpiar.setEnabled(cmbCentro.getSelectedIndex() != 0 || !texDni.isEmpty() || !texIdentificador.isEmpty() || !texDescripcion.isEmpty());
	}

	private void cargarAsignaturas() {
		final AbstractAplSwingWorker<List<AsignaturaItemDto>, Void> worker = new AbstractAplSwingWorker<List<AsignaturaItemDto>, Void>(
				CLASE + ".cargarAsignaturas") {

			@Override
			public List<AsignaturaItemDto> construct() {
				// Reads the centre id when the worker runs, so the selection at that moment
				// decides which subjects are fetched.
				return asignaturaRepository.findAsignaturas(getCentroId());
			}

			@Override
			public void finished(final List<AsignaturaItemDto> lista) {
				if (lista == null) {
					return;
				}
				lista.forEach(dto -> cmbAsignatura.addItem(dto));
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCentros() {
		final AbstractAplSwingWorker<List<CentroItemDto>, Void> worker = new AbstractAplSwingWorker<List<CentroItemDto>, Void>(
				CLASE + ".cargarCentros") {

			@Override
			public List<CentroItemDto> construct() {
				// Passes null for admins or coordinators and the user's group id otherwise.
				return centroRepository.findCentros(UserData.getInstance().isAdminOrCoordinador() ? null : UserData.getInstance().getGrupo().getId());
			}

			@Override
			public void finished(final List<CentroItemDto> lista) {
				if (lista != null) {
					cargando = true;
					lista.forEach(dto -> cmbCentro.addItem(dto));
					cargando = false;
				}
				// Runs even when the list is null. Limpiar starts disabled because the filters are
				// still at their defaults.
				ajustarControles();
				btnLimpiar.setEnabled(false);
			}
		};
		worker.queue(getContentPane());
	}

	private void cargarCursos() {
		final AbstractAplSwingWorker<List<CursoItemDto>, Void> worker = new AbstractAplSwingWorker<List<CursoItemDto>, Void>(
				CLASE + ".cargarCursos") {

			@Override
			public List<CursoItemDto> construct() {
				return cursoRepository.findCursos(getAsignaturaId());
			}

			@Override
			public void finished(final List<CursoItemDto> lista) {
				if (lista == null) {
					return;
				}
				cargando = true;
				lista.forEach(dto -> cmbCurso.addItem(dto));
				cargando = false;
			}
		};
		worker.queue(getContentPane());
	}

	private Long getAsignaturaId() {
		// Index 0 holds the "all" label string rather than a DTO, so it maps to null instead of
		// being cast.
		return cmbAsignatura.getSelectedIndex() == 0 ? null : ((AsignaturaItemDto) cmbAsignatura.getSelectedItem()).getId();
	}

	private Long getCentroId() {
		return cmbCentro.getSelectedIndex() == 0 ? null : ((CentroItemDto) cmbCentro.getSelectedItem()).getId();
	}

	private Long getCursoId() {
		return cmbCurso.getSelectedIndex() == 0 ? null
				: ((CursoItemDto) cmbCurso.getSelectedItem()).getId();
	}
	
	private void iniciarComponentes() {
		getPanel("pnlFiltros", "lblAlumno.text");
		getLabel("lblCentro", "lblCentro.text");
		cmbCentro = getComboBox("cmbCentro", "cmbCentro.toolTipText");
		cmbCentro.addItem(Misc.getBundle("todos"));
		cmbCentro.addItemListener(itemHandler);
		cmbCentro.setPrototypeDisplayValue("XXXXXXXXXX");

		// asignaturas
		getLabel("lblAsignatura", "lblAsignatura.text");
		cmbAsignatura = getComboBox("cmbAsignatura", "cmbAsignatura.toolTipText");
		// The listener is attached before "todas" is added. Adding that first item selects it and
		// fires an event while cmbCurso is still null, which the null check in ItemHandler skips.
		cmbAsignatura.addItemListener(itemHandler);
		cmbAsignatura.addItem(Misc.getBundle("todas"));
		cmbAsignatura.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");

		// cursos
		getLabel("lblCurso", "lblCurso.text");
		cmbCurso = getComboBox("cmbCurso", "cmbCurso.toolTipText");
		cmbCurso.addItem(Misc.getBundle("todos"));
		cmbCurso.addItemListener(itemHandler);
		cmbCurso.setPrototypeDisplayValue("XXXXXXXXXXXXXXX");

		// dni
		getLabel("lblDni", "lblDni.text");
		texDni = getTextField("texDni", Alumno.class, "dni", AbstractAplField.DocumentType.TEXT, "texDni.toolTipText");

		// identificador
		getLabel("lblIdentificador", "lblIdentificador.text");
		texIdentificador = getTextField("texIdentificador", Alumno.class, "identificador", AbstractAplField.DocumentType.NUMERIC,
				"texIdentificador.toolTipText");

		lblDescripcion.setText(UserData.getInstance().getFormatoAlumno().getText());

		texDescripcion.setDocumentType(Alumno.class, "nombre", AbstractAplField.DocumentType.TEXT);
		MiscComponent.setToolTip(texDescripcion, UserData.getInstance().getFormatoAlumno().getText());
		
		setTitle(getTitulo());

		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Runs after injection, because the repositories used by cargarCentros are not available
	 * inside the constructor.
	 */
	@PostConstruct
	private void init() {
		cargarCentros();
		setVisible(true);
	}

	private void setParametros(final int total) {
		parametros = TCapMisc.getDefaultParameters();
		if (getCentroId() != null) {
			final Centro centro = centroRepository.findByIdCurso(getCentroId()).orElse(null);
			// The logo parameter is only set when a specific centre is chosen and it has an image.
			if (centro.getImagen() != null) {
				parametros.put("logo", centro.getImagen().getImagenIcon().getImage());
			}
		}
		parametros.put("formatoAlumno", UserData.getInstance().getFormatoAlumno().getText());
		// The count goes into the "totalAlumnos" message, e.g. 12 results pass "12" as its
		// argument.
		parametros.put("total", Misc.getBundle("totalAlumnos", String.valueOf(total)));
	}

	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			// Only SELECTED counts, so the DESELECTED event paired with each change is ignored.
			if (e.getStateChange() == ItemEvent.SELECTED && !cargando) {
				final Object componente = e.getSource();
				if (componente == cmbCentro && cmbAsignatura != null) {
					cmbAsignatura.removeAllItems();
					cmbAsignatura.addItem(Misc.getBundle("todas"));
					ajustarLimpiar();
					// With "all" chosen, subjects stay as just the label and no query runs.
					if (cmbCentro.getSelectedIndex() != 0) {
						cargarAsignaturas();
					}

				}
				else if (componente == cmbAsignatura && cmbCurso != null) {
					cmbCurso.removeAllItems();
					cmbCurso.addItem(Misc.getBundle("todos"));
					if (cmbAsignatura.getSelectedIndex() != 0) {
						cargarCursos();
					}
				}
			}
		}
	}

	private class KeyHandler extends ReportKeyHandler {

		/**
		 * Constructor.
		 */
		private KeyHandler() {
			super(ListadoAlumnos.this);
		}

		@Override
		public void keyReleased(KeyEvent e) {
			// Refreshes Limpiar after each key released in a text field, so typing into or
			// emptying a field toggles it at once.
			if (e.getComponent() instanceof AplTextField) {
				ajustarLimpiar();
			}
		}
	}
}
