package com.midanix.tcap.gui.utilidades;

import com.midanix.base.tool.MiscBase;
import com.midanix.components.AplOptionPane;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.entity.Curso;
import com.midanix.tcap.db.entity.Merito;
import com.midanix.tcap.db.entity.MeritoDet;
import com.midanix.tcap.db.repository.dto.MeritoDto;
import com.midanix.tcap.db.type.TipoMerito;
import com.midanix.tcap.gui.main.Meritos;
import com.midanix.tcap.gui.misc.UserData;

import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.JOptionPane;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Esta clase extiende el diálogo de Méritos para su uso desde las asignaturas.
 */
@Component
@Scope("prototype")
public class MeritosAsignaturas extends Meritos {

	private static final long serialVersionUID = -4616876231921795867L;
	/**
	 * Variable que recoge el curso pasado al constructor.
	 */
	private final Curso curso;
	/**
	 * Lista para recoger los méritos del centro que ya se encuentran en base de datos.
	 */
	private List<MeritoDto> lista;
	/**
	 * Variable en la que se almacenan el número de alumnos ya calificados con el mérito del curso.
	 */
	private int alumnos;
	/**
	 * Booleana para indicar que en ese momento se está realizando la carga de los méritos en la lista desplegable.
	 */
	private boolean cargando = false;

	/**
	 * Crea el diálogo con los méritos de la asignatura.
	 *
	 * @param padre Ventana padre.
	 * @param curso Curso.
	 */
	public MeritosAsignaturas(final Window padre, final Curso curso) {
		// The parent receives no merit; this dialog finds its own from the course in
		// buscarMeritos.
		super(padre, null);
		this.curso = curso;
		iniciarComponentes();
	}

	/**
	 * Asigna el curso al objeto {@link Merito} y actualiza sus datos.
	 */
	@Override
	protected void actualizarMeritos() {
		merito.setCurso(curso);
		super.actualizarMeritos();
	}

	/**
	 * Ajusta los controles en función de los datos y el estado.
	 */
	@Override
	protected void ajustarControles() {
		super.ajustarControles();
		btnPrimero.setVisible(false);
		btnAnterior.setVisible(false);
		btnSiguiente.setVisible(false);
		btnUltimo.setVisible(false);
		btnNuevo.setVisible(false);
		btnBuscar.setVisible(false);
		btnListado.setVisible(false);
		// Editing, key change and deletion stay allowed only for admins or coordinators, or while
		// no student has been graded with this course's merit.
		final boolean aux = UserData.getInstance().isAdminOrCoordinador() || alumnos == 0;
		btnEditar.setEnabled(btnEditar.isEnabled() && aux);
		btnEditarClave.setEnabled(btnEditarClave.isEnabled() && aux);
		btnBorrar.setEnabled(btnBorrar.isEnabled() && aux);
		// The combo shows only when creating and the centre has existing merits to copy from.
		if (cmbMeritos != null) {
			lblSeleccionar.setVisible(getEstado() == ALTA && cmbMeritos.getItemCount() != 0);
			cmbMeritos.setEnabled(getEstado() == ALTA && cmbMeritos.getItemCount() != 0);
			cmbMeritos.setVisible(getEstado() == ALTA && cmbMeritos.getItemCount() != 0);
			pack();
		}
		// Reached even when cmbMeritos is null, so the ALTA state assumes the combo was built.
		if (getEstado() == ALTA) {
			cmbMeritos.requestFocus();
		}
	}

	/**
	 * Busca los méritos del curso.
	 */
	@Override
	protected void buscarMeritos() {
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".buscarMerito") {

			@Override
			protected Boolean construct() {
				// A course has at most one merit; when it has none, the centre's merits are loaded
				// so one can be picked as a base.
				merito = meritoRepository.findMeritoCurso(curso.getId()).orElse(null);

				if (merito == null) {
					lista = meritoRepository.findMeritosBusqueda(curso.getAsignatura().getCentro().getId());
				} else {
					alumnos = meritoRepository.countMeritoAlumno(curso.getId());
				}

				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				if (data != null) {
					// The state is set before the branches so ajustarControles sees it even when
					// the no-merits message is shown.
					setEstado(merito == null ? ALTA : CONSULTA);
					if (merito != null) {
						setEstado(CONSULTA);
						mostrarDatos();
					} else if (lista != null && !lista.isEmpty()) {
						setEstado(ALTA);
						// Adding items fires SELECTED events; the flag keeps each addItem from
						// starting its own load, and a single load runs once the list is full.
						cargando = true;
						for (MeritoDto dto : lista) {
							cmbMeritos.addItem(dto);
						}
						cargando = false;
						cargarMeritos();
					} else {
						AplOptionPane.showDialog(getContentPane(), Misc.getBundle("MeritosAsignaturas.msg.noMeritos"),
								Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
					}
				}
				ajustarControles();
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Comprueba si hay alumnos calificados con el mérito y, si el mérito ha cambiado, pregunta si se debe recalcular.
	 *
	 * @return true si no hay alumnos, si el mérito no ha cambiado o si se ha aceptado recalcular.
	 */
	@Override
	protected boolean comprobarAlumnos() {
		// Counted again here instead of reusing the field, so grades saved since the dialog opened
		// are seen.
		final int alumnos = meritoRepository.countMeritoAlumno(merito.getCurso().getId());
		if (alumnos == 0) {
			return true;
		}
		// Same row count and unchanged scores mean nothing needs recalculating, so no question is
		// asked.
		if (merito.getDetalles().size() == tblMeritos.getRowCount() && !isMeritoModificado()) {
			return true;
		}
		recalcular = AplOptionPane.showDialog(this, Misc.getBundle("Meritos.msg.recalcular", String.valueOf(alumnos)), getAsignatura(),
				JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION;
		return recalcular;
	}

	/**
	 * Muestra un mensaje de error de borrado.
	 */
	@Override
	protected void errorBorrar() {
		AplOptionPane.showDialog(getContentPane(), Misc.getBundle("Meritos.errorAlumnos", curso.getAsignatura().getCodigo(),
				curso.getAsignatura().getNombre(), curso.getCodigo()),
				Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Busca si ya existe el código de los méritos pasado.
	 *
	 * @return true si ya existe el código.
	 */
	@Override
	protected boolean existeCodigo() {
		return meritoRepository.existsByCodigoAndCurso(texCodigo.getText(), curso);
	}

	/**
	 * Carga el mérito seleccionado en la lista desplegable.
	 */
	private void cargarMeritos() {
		final AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<>(CLASE + ".cargarMerito") {

			@Override
			protected Boolean construct() {
				// Loads the full entity for the chosen summary; the course is assigned later in
				// actualizarMeritos.
				merito = meritoRepository.findById(cmbMeritos.getSelectedItem().getId()).orElse(null);
				return true;
			}

			@Override
			protected void finished(final Boolean data) {
				if (data != null) {
					// Mostrar los datos
					mostrarDatos();
				}
			}
		};
		worker.queue(getContentPane());
	}

	/**
	 * Método para devolver el nombre de la asignatura
	 *
	 * @return nombre de la asignatura
	 */
	private String getAsignatura() {
		return Misc.buildString(curso.getAsignatura().getCodigo(), " - ", curso.getAsignatura().getNombre(), " ", curso.getCodigo());
	}

	/**
	 * Añade los manejadores y muestra el título del diálogo.
	 */
	private void iniciarComponentes() {
		cmbMeritos.addItemListener(new ItemHandler());
		setTitle(Misc.getBundle("MeritosAsignaturas.title", getAsignatura()));

	}

	/**
	 * Comprueba si las puntuaciones del baremo han cambiado para saber si hay que recalcular.
	 *
	 * @return true si alguna puntuación ha cambiado.
	 */
	private boolean isMeritoModificado() {
		// The index follows the ordered details, which must match the table row order; rows of
		// every type advance it, not only scale rows.
		int i = 0;
		for (MeritoDet med : merito.getDetallesOrdenados()) {
			if (med.getTipo().equals(TipoMerito.BAREMO)) {
				// Table columns 2, 4, 5, 6 and 7 hold maximum, base, yearly, daily and hourly
				// scores.
				if (
						!MiscBase.equals(med.getPuntuacionMaxima(), getPuntuacion(i, 2)) ||
								!MiscBase.equals(med.getPuntuacion(), getPuntuacion(i, 4)) ||
								!MiscBase.equals(med.getPuntuacionAnual(), getPuntuacion(i, 5)) ||
								!MiscBase.equals(med.getPuntuacionDiaria(), getPuntuacion(i, 6)) ||
								!MiscBase.equals(med.getPuntuacionHora(), getPuntuacion(i, 7))) {
					return true;
				}
			}
			i++;
		}
		return false;
	}

	/**
	 * Manejador de cambio de ítem del combo, cuando se selecciona un merito se carga en pantalla.
	 */
	private class ItemHandler implements ItemListener {

		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Ignores selections caused while the combo is being filled.
				if (!cargando) {
					cargarMeritos();
				}
			}
		}
	}

}
