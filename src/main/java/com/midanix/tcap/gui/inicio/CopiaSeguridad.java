/*
 * Panel that lists the schema's backup files found in a folder, makes a new numbered backup and
 * restores a chosen one through MariaDbTools. The constructor builds the form, then the table
 * model, then fills the table, and each step uses fields set by the one before. Copy and restore
 * both lock the controls, hand the MariaDbTools work to an AbstractAplSwingWorker, and act on its
 * Boolean result in finished. The folder lives in the static MariaDbTools.backupTargetDir: copy
 * writes it from the location field, and restore reads it back to build the file path.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.table.AplTable;
import com.midanix.components.table.AplTableCellRenderer;
import com.midanix.components.table.AplTableModel;
import com.midanix.components.table.ColumnConfig;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapTableCellRenderer;
import com.inet.jortho.SpellChecker;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingConstants;

public class CopiaSeguridad extends JPanel implements ActionListener {

	private static final long serialVersionUID = -4967809439158837021L;

	/**
	 * Column indexes into the table model, used both to fill the row array in cargarCopias and to
	 * read the selected file name.
	 */
	private static final int NOMBRE		   = 0;
	private static final int FECHA_CREACION	   = 1;

	private AplTable tblCopias;
	private AplTextField texUbicacion;
	private JButton btnRestaurar;
	private JButton btnCopiar;
	private JButton btnAyuda;
	private JButton btnSalir;
	private JCheckBox chkIncluirMysql;
	private JPanel pnlGeneral;
	private JProgressBar progressBar;

	private final KeyHandler keyHandler = new KeyHandler();
	private final MariaDbTools mariaDbTools = new MariaDbTools();
	private AplTableModel modeloCopias;

	public CopiaSeguridad(final Window padre) {

		// The order is required: iniciarTabla needs tblCopias from iniciarComponentes, and
		// cargarDatos fills the modeloCopias that iniciarTabla creates.
		iniciarComponentes();
		iniciarTabla();

		cargarDatos();

	}

	@Override
	public void actionPerformed(final ActionEvent e) {

		if (e.getSource() == btnRestaurar) {
			btnRestaurarActionPerformed();
		} else if (e.getSource() == btnCopiar) {
			btnCopiarActionPerformed();
		} else if (e.getSource() == btnAyuda) {
			btnAyudaActionPerformed();
		} else if (e.getSource() == btnSalir) {
			btnSalirActionPerformed();
		}

	}

	/**
	 * Places focus from outside: on the table when it holds at least one copy, otherwise on the
	 * panel, which carries keyHandler so the shortcuts still work.
	 */
	public void setFoco() {

		if (tblCopias.getRowCount() != 0) {
			tblCopias.requestFocus();
		} else {
			pnlGeneral.requestFocus();
		}

	}

	/**
	 * Passing true locks every control and shows the progress bar in indeterminate mode while a
	 * job runs; false reverses this. Restore stays disabled on an empty table even when unlocking,
	 * so it is only offered when there are rows to read.
	 */
	private void ajustarControles(final boolean deshabilitar) {

		tblCopias.setEnabled(!deshabilitar);
		chkIncluirMysql.setEnabled(!deshabilitar);
		btnCopiar.setEnabled(!deshabilitar);
		btnRestaurar.setEnabled(!deshabilitar && tblCopias.getRowCount() != 0);
		btnAyuda.setEnabled(!deshabilitar);
		btnSalir.setEnabled(!deshabilitar);

		progressBar.setVisible(deshabilitar);
		progressBar.setIndeterminate(deshabilitar);

		if (deshabilitar) {
			progressBar.requestFocus();
		} else if (tblCopias.getRowCount() != 0) {
			tblCopias.requestFocus();
		} else {
			btnCopiar.requestFocus();
		}

	}

	private void btnAyudaActionPerformed() {

		AplOptionPane.showDialog(this,
			Misc.getBundle("msg.enDesarrolloAyuda"),
			Misc.getBundle("msg.informacion"),
			1);

	}

	/**
	 * Stops before any work if the location folder is missing and cannot be created; the selection
	 * is cleared so no old row appears chosen during the copy.
	 */
	private void btnCopiarActionPerformed() {

		if (!comprobar()) {
			return;
		}

		ajustarControles(true);
		tblCopias.clearSelection();
		setMensaje(Misc.getBundle("copiando"));

		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>("CopiaSeguridad.btnCopiarActionPerformed") {
			@Override
			public Boolean construct() throws Exception {

				MariaDbTools.setPathToCmd4Backup(MariaDbTools.getPathToCmd4Backup());
				// Publishes the folder to the shared static field, which restore later joins with
				// the chosen file name.
				MariaDbTools.backupTargetDir = texUbicacion.getText();

				// Next increment number: the digits after the schema name in the last backup, plus one
				File[] ficheros = getIncrementos();
				// Splits the last listed file's name on the schema name and keeps only the digits
				// after it. Example: with schema "tcap", a last file "tcap_0000004.sql" yields 4,
				// so this run uses 5. An empty folder starts at 1. getIncrementos sorts by name.
				int inc = ficheros.length == 0 ? 1 : Integer.parseInt(ficheros[ficheros.length - 1].getName().split(MariaDbTools.getSchema())[1].replaceAll("[^0-9]", "")) + 1;

				// A return of 0 counts as success; only then is runBackupMariadbAlter run, with
				// the same increment, and true returned. Any other value returns false and skips
				// the second call.
				if (mariaDbTools.runBackupMariaDb(inc, chkIncluirMysql.isSelected()) == 0) {
					mariaDbTools.runBackupMariadbAlter(inc);
					return true;
				}

				return false;

			}

			@Override
			public void finished(final Boolean data) {

				// A null result is handled as a failure, the same as false.
				if (data != null && data) {

					AplOptionPane.showDialog(CopiaSeguridad.this,
						Misc.getBundle("msg.copiaSeguridad"),
						Misc.getBundle("msg.informacion"),
						1);

					// The table is reloaded first, so the last row, which is the newest copy after
					// the name sort, can be selected, and so ajustarControles enables Restore from
					// the new row count.
					cargarCopias();
					tblCopias.setSelectedRow(tblCopias.getRowCount() - 1);

					TCap.getInstance().guardarFechaCopia();

				} else {

					AplOptionPane.showDialog(CopiaSeguridad.this,
						Misc.getBundle("CopiaSeguridad.msg.errorCopia"),
						Misc.getBundle("msg.aviso"),
						2);
				}

				ajustarControles(false);

			}

		};

		worker.queue(this);

	}

	private void btnRestaurarActionPerformed() {

		// The restore path joins this name to MariaDbTools.backupTargetDir, not to the text field.
		String fichero = (String) modeloCopias.getValueAt(tblCopias.getSelectedRow(), NOMBRE);

		int reply = AplOptionPane.showDialog(this,
			Misc.getBundle("CopiaSeguridad.msg.confirmar", fichero),
			Misc.getBundle("CopiaSeguridad.title"),
			3,
			AplOptionPane.Opcion.YES_NO,
			1);

		// Any reply other than 0 cancels and returns focus to the table without locking the
		// controls.
		if (reply != 0) {
			tblCopias.requestFocus();

			return;
		}

		ajustarControles(true);
		setMensaje(Misc.getBundle("CopiaSeguridad.restaurando"));

		AbstractAplSwingWorker<Boolean, Void> worker = new AbstractAplSwingWorker<Boolean, Void>("CopiaSeguridad.btnRestaurarActionPerformed") {
			@Override
			public Boolean construct() throws Exception {

				MariaDbTools.setPathToCmd4Backup(MariaDbTools.getPathToCmd4Backup());

				if (mariaDbTools.runRestoreMariaDb(Paths.get(MariaDbTools.backupTargetDir, fichero).toString()) == 0) {
					return true;
				}

				return false;

			}

			@Override
			public void finished(final Boolean data) {

				if (data != null && data) {

					AplOptionPane.showDialog(CopiaSeguridad.this,
						Misc.getBundle("CopiaSeguridad.msg.restaurar"),
						Misc.getBundle("msg.informacion"),
						1);

					// On success the controls stay locked and the screen is left the same way as
					// with the exit button; only the failure branch unlocks them.
					btnSalirActionPerformed();

				} else {

					AplOptionPane.showDialog(CopiaSeguridad.this,
						Misc.getBundle("CopiaSeguridad.msg.errorRestaurar"),
						Misc.getBundle("msg.aviso"),
						2);

					ajustarControles(false);

				}

			}

		};

		worker.queue(this);

	}

	private void btnSalirActionPerformed() {

		TCap.getInstance().mostrarAutenticacion();

	}

	/**
	 * Shows the shared backup folder in the disabled location field and creates the folder when
	 * missing, so the first listing reads an existing directory; the include box then starts
	 * checked.
	 */
	private void cargarDatos() {

		texUbicacion.setText(MariaDbTools.backupTargetDir);

		if (!mariaDbTools.existsBackupTargetDir()) {
			new File(MariaDbTools.backupTargetDir).mkdir();
		}

		cargarCopias();

		tblCopias.setSelectedRow(0);
		chkIncluirMysql.setSelected(true);
		ajustarControles(false);

	}

	/**
	 * Rebuilds the model from getIncrementos, one row per file with its name and its formatted
	 * creation time. An IOException while reading an attribute ends the loop: rows added before it
	 * stay, and later files are not listed.
	 */
	private void cargarCopias() {

		modeloCopias.removeAll();

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

		Object[] datos = new Object[modeloCopias.getColumnCount()];

		try {
			for (File copia : getIncrementos()) {
				
				datos[NOMBRE] = copia.getName();
				datos[FECHA_CREACION] = dateFormat.format(Date.from(((FileTime) Files.getAttribute(copia.toPath(), "creationTime")).toInstant()));

				modeloCopias.addRow(datos);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false only when the folder does not exist and mkdir fails. mkdir makes just the last
	 * path element, so a missing parent also gives false, while a path that already exists passes
	 * as is.
	 */
	private boolean comprobar() {

		File directorio = Paths.get(texUbicacion.getText()).toFile();

		if (!directorio.exists() && !directorio.mkdir()) {
			return false;
		}

		return true;
	}

	/**
	 * Keeps files whose name, cut at the first underscore followed by seven digits, starts with
	 * the schema name; a name like "tcap_0000012.sql" cuts to "tcap". listFiles returns null when
	 * the path is not a readable directory, and an empty array is returned instead so callers can
	 * loop and test the length.
	 */
	private File[] getIncrementos() {

		File[] ficheros = Paths.get(texUbicacion.getText()).toFile().listFiles((dir, name) -> {
			return name.split("_\\d{7}")[0].startsWith(MariaDbTools.getSchema());
		});
		if (ficheros == null) {
			return new File[0];
		}
		// Por nombre, que lleva el incremento con siete cifras: el último es el más reciente.
		Arrays.sort(ficheros);
		return ficheros;

	}

	/**
	 * Builds the panel from the jfd form and wires the table and buttons to this listener and to
	 * keyHandler. An exception is shown in a dialog and logged, and fields after the failing step
	 * stay null.
	 */
	private void iniciarComponentes() {

		FormCreator formCreator = null;

		try {
			formCreator = new FormCreator(FormLoader.load("jfd/CopiaSeguridad.jfd"));
			pnlGeneral = formCreator.createPanel();
			pnlGeneral.addKeyListener(keyHandler);

			formCreator.getLabel("lblUbicacion").setText(Misc.buildString(Misc.getBundle("lblUbicacion.text")));
			texUbicacion = (AplTextField) formCreator.getTextField("texUbicacion");
			MiscComponent.setToolTip(texUbicacion, Misc.getBundle("CopiaSeguridad.texUbicacion.toolTipText"));
			// The location can be seen but not edited in this panel, so the folder comes only from
			// MariaDbTools.backupTargetDir.
			texUbicacion.setEnabled(false);
			SpellChecker.unregister(texUbicacion);

			tblCopias = (AplTable) formCreator.getTable("tblCopias");
			tblCopias.addKeyListener(keyHandler);

			chkIncluirMysql = formCreator.getCheckBox("chkIncluirMysql");
			chkIncluirMysql.setText(Misc.getBundle("CopiaSeguridad.chkIncluirMysql.text"));
			chkIncluirMysql.addKeyListener(keyHandler);
			chkIncluirMysql.addActionListener(this);

			btnRestaurar = formCreator.getButton("btnRestaurar");
			// Tooltip and KeyHandler use the same action code, 27 here and 28 for the copy button,
			// so the shown shortcut matches the handled one.
			MiscComponent.setToolTip(btnRestaurar, Misc.getBundle("CopiaSeguridad.btnRestaurar.toolTipText", AbstractKeyHandler.getText(27)));
			MiscComponent.setButtonIcon(btnRestaurar, "restaurarBaseDatos22");
			btnRestaurar.addKeyListener(keyHandler);
			btnRestaurar.addActionListener(this);
			btnRestaurar.setCursor(new Cursor(Cursor.HAND_CURSOR));

			btnCopiar = formCreator.getButton("btnCopiar");
			MiscComponent.setToolTip(btnCopiar, Misc.getBundle("CopiaSeguridad.btnCopiar.toolTipText", AbstractKeyHandler.getText(28)));
			MiscComponent.setButtonIcon(btnCopiar, "copiarBaseDatos22");
			btnCopiar.addKeyListener(keyHandler);
			btnCopiar.addActionListener(this);
			btnCopiar.setCursor(new Cursor(Cursor.HAND_CURSOR));

			btnAyuda = formCreator.getButton("btnAyuda");
			MiscComponent.setToolTip(btnAyuda, Misc.getBundle("btnAyuda.toolTipText", Misc.getBundle("CopiaSeguridad.title"), AbstractKeyHandler.getText(4)));
			MiscComponent.setButtonIcon(btnAyuda, "ayuda22");
			btnAyuda.addKeyListener(keyHandler);
			btnAyuda.addActionListener(this);
			btnAyuda.setCursor(new Cursor(Cursor.HAND_CURSOR));

			btnSalir = formCreator.getButton("btnSalir");
			MiscComponent.setToolTip(btnSalir, Misc.getBundle("btnSalir.toolTipText.volver", Misc.getBundle("Autenticacion.title"), AbstractKeyHandler.getText(1)));
			MiscComponent.setButtonIcon(btnSalir, "salir22");
			btnSalir.addKeyListener(keyHandler);
			btnSalir.addActionListener(this);
			btnSalir.setCursor(new Cursor(Cursor.HAND_CURSOR));

			progressBar = formCreator.getProgressBar("progressBar");
			progressBar.setStringPainted(true);
			progressBar.setVisible(false);

			add(pnlGeneral);
		} catch (Exception e) {
			AplOptionPane.showDialog(this,
				e.getLocalizedMessage(),
				Misc.getBundle("msg.errorCargarForm"),
				0);

			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}

	}

	private void iniciarTabla() {

		// Two columns in the NOMBRE and FECHA_CREACION order; the int array passed to initTable
		// has one entry per column.
		modeloCopias = new AplTableModel(new ColumnConfig[] {
			new ColumnConfig(Misc.getBundle("nombre"), String.class),
			new ColumnConfig(Misc.getBundle("lblFecha.text"))
		});

		MiscComponent.initTable(modeloCopias, tblCopias, new CopiaSeguridadTableCellRenderer(), new int[] { 30, 20 });

	}

	private void setMensaje(final String mensaje) {

		progressBar.setString(mensaje);

	}

	/**
	 * Centers only the creation-date column; the cast relies on the parent renderer returning an
	 * AplTableCellRenderer.InertLabel.
	 */
	private class CopiaSeguridadTableCellRenderer extends TCapTableCellRenderer {

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			Component componente = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if (column == FECHA_CREACION) {
				((AplTableCellRenderer.InertLabel) componente).setHorizontalAlignment(SwingConstants.CENTER);
			}

			return componente;
		}

	}

	/**
	 * Maps handler action codes to button clicks. doClick on a disabled Swing button fires no
	 * action, so the shortcuts do nothing while ajustarControles(true) has the buttons locked;
	 * matched keys are consumed.
	 */
	private class KeyHandler extends AbstractKeyHandler {

		@Override
		public void keyPressed(final KeyEvent e) {

			if (getAction(e.getModifiersEx(), e.getKeyCode()) == 1) {
				btnSalir.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 27) {
				btnRestaurar.doClick();
				e.consume();
			} else if (getAction(e.getModifiersEx(), e.getKeyCode()) == 28) {
				btnCopiar.doClick();
				e.consume();
			}

		}

	}

}
