package com.midanix.tcap.gui.main;

import static com.midanix.tcap.gui.FichasPrueba.componente;
import static com.midanix.tcap.gui.FichasPrueba.consultar;
import static com.midanix.tcap.gui.FichasPrueba.enEdt;
import static com.midanix.tcap.gui.FichasPrueba.esperar;
import static com.midanix.tcap.gui.FichasPrueba.pulsar;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.midanix.components.AplComboBox;
import com.midanix.components.AplTextField;
import com.midanix.components.table.AplTable;
import com.midanix.tcap.db.EsquemaPrueba;
import com.midanix.tcap.gui.FichasPrueba;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AsignaturasTest {

	@BeforeAll
	static void preparar() throws Exception {
		FichasPrueba.preparar();
	}

	/** Con el foco camino del curso, escribe el curso y el nombre pasando por los campos, como el usuario. */
	private static void escribirCursoYNombre(final JPanel ficha, final String curso, final String nombre) throws InterruptedException {
		// Focus must sit in texCurso first, so that moving it to texNombre makes the course field
		// lose focus, as it would for a user.
		FichasPrueba.esperarCarga(ficha, () -> componente(ficha, "texCurso", AplTextField.class).isFocusOwner());
		enEdt(() -> {
			componente(ficha, "texCurso", AplTextField.class).setText(curso);
			componente(ficha, "texNombre", AplTextField.class).requestFocusInWindow();
		});
		// Waits for texNombre to hold focus before writing the name, so the course field has
		// already been left.
		FichasPrueba.esperarCarga(ficha, () -> componente(ficha, "texNombre", AplTextField.class).isFocusOwner());
		enEdt(() -> componente(ficha, "texNombre", AplTextField.class).setText(nombre));
	}

	/** Añade un tema nuevo al final y escribe su título en el editor que se abre. */
	private static void insertarTema(final JPanel ficha, final String titulo) throws InterruptedException {
		final AplTable temas = componente(ficha, "tblTemas", AplTable.class);
		// Row count before inserting: the new row must land at this index, e.g. 2 existing rows
		// means row 2 is selected and in edit.
		final int filas = enEdt(() -> temas.getRowCount());
		pulsar(ficha, "btnInsertarTema");
		esperar(() -> temas.isEditing() && temas.getSelectedRow() == filas, 20000);
		enEdt(() -> {
			((JTextComponent) temas.getEditorComponent()).setText(titulo);
			// Commits the editor's text into the table model; until then the title lives only in
			// the editor.
			temas.getCellEditor().stopCellEditing();
		});
	}

	/**
	 * Asignatura nueva con su curso en un centro: se insertan tres temas, se borra el último y se
	 * sube el segundo, y se guardan en ese orden.
	 */
	@Test
	void guardaUnaAsignaturaConSuCursoYSusTemasOrdenados() throws Exception {
		EsquemaPrueba.root("INSERT INTO " + FichasPrueba.ESQUEMA + ".centro (codigo, nombre) VALUES ('CA1', 'Centro A')");
		final JPanel ficha = FichasPrueba.ficha("btnAsignaturas");
		FichasPrueba.seleccionar(ficha, "cmbCentro", "CA1");
		pulsar(ficha, "btnNuevo");
		esperar(() -> componente(ficha, "cmbSiglas", AplComboBox.class).isEnabled(), 20000);
		// Como el usuario, se pasa por los campos: al dejar las siglas y el curso se buscan.
		enEdt(() -> {
			componente(ficha, "cmbSiglas", AplComboBox.class).setSelectedItem("AS1");
			componente(ficha, "texCurso", AplTextField.class).requestFocusInWindow();
		});
		escribirCursoYNombre(ficha, "2025", "Asignatura uno");
		insertarTema(ficha, "Uno");
		insertarTema(ficha, "Dos");
		insertarTema(ficha, "Tres");
		// Insertar leaves the new row selected, so this deletes "Tres" and leaves Uno, Dos.
		pulsar(ficha, "btnBorrarTema");
		final AplTable temas = componente(ficha, "tblTemas", AplTable.class);
		esperar(() -> temas.getRowCount() == 2, 20000);
		// Selects "Dos" so that Subir moves it to row 0; the order to save is then Dos, Uno.
		enEdt(() -> temas.setRowSelectionInterval(1, 1));
		pulsar(ficha, "btnSubir");
		esperar(() -> "Dos".equals(temas.getValueAt(0, 1)), 20000);

		pulsar(ficha, "btnGuardar");
		// The form disables siglas once the save has finished; the database is only queried after
		// that.
		FichasPrueba.esperarCarga(ficha, () -> !componente(ficha, "cmbSiglas", AplComboBox.class).isEnabled());
		// capitulo must follow the table order after the move, so Dos comes before Uno.
		assertEquals(List.of("Dos", "Uno"), consultar("SELECT t.titulo FROM tema t JOIN curso k ON k.id = t.curso_id"
				+ " JOIN asignatura a ON a.id = k.asignatura_id WHERE a.codigo = 'AS1' AND k.codigo = '2025' ORDER BY t.capitulo"));
		// The name typed in the form is stored on the asignatura row.
		assertEquals(List.of("Asignatura uno"), consultar("SELECT nombre FROM asignatura WHERE codigo = 'AS1'"));
	}

	/**
	 * Curso nuevo de una asignatura que aún no tiene ninguno: no hay temas del último curso que
	 * proponer, y el curso se guarda con el tema escrito.
	 */
	@Test
	void guardaElPrimerCursoDeUnaAsignaturaSinCursos() throws Exception {
		final String e = FichasPrueba.ESQUEMA;
		EsquemaPrueba.root("INSERT INTO " + e + ".centro (codigo, nombre) VALUES ('CA2', 'Centro B')");
		// The asignatura already exists with no curso, so none of its topics can be offered.
		EsquemaPrueba.root("INSERT INTO " + e + ".asignatura (codigo, nombre, centro_id) SELECT 'AS2', 'Asignatura dos', id FROM " + e
				+ ".centro WHERE codigo = 'CA2'");
		final JPanel ficha = FichasPrueba.ficha("btnAsignaturas");
		FichasPrueba.seleccionar(ficha, "cmbCentro", "CA2");
		pulsar(ficha, "btnNuevo");
		FichasPrueba.seleccionar(ficha, "cmbSiglas", "AS2");
		enEdt(() -> componente(ficha, "texCurso", AplTextField.class).requestFocusInWindow());
		escribirCursoYNombre(ficha, "2025", "Asignatura dos");
		insertarTema(ficha, "Primero");

		pulsar(ficha, "btnGuardar");
		FichasPrueba.esperarCarga(ficha, () -> !componente(ficha, "cmbSiglas", AplComboBox.class).isEnabled());
		assertEquals(List.of("Primero"), consultar("SELECT t.titulo FROM tema t JOIN curso k ON k.id = t.curso_id"
				+ " JOIN asignatura a ON a.id = k.asignatura_id WHERE a.codigo = 'AS2' AND k.codigo = '2025'"));
	}
}
