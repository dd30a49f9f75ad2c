/*
 * Shows a modal dialog where the user picks one schema from the application's list and ticks which
 * of its users and groups to use. The constructor builds the form, then reads every schema's users
 * and groups up front into two maps. It then displays itself. Because the dialog is
 * application-modal, setVisible blocks until dispose, so the caller reads isAceptar, getEsquema,
 * getUsuarios and getGrupos after the constructor returns. Changing the schema swaps both checkbox
 * lists from the maps, and the buttons and shortcuts all end in actionPerformed.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplCheckboxList;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.gui.main.TCap;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SeleccionarUsuariosGrupos extends JDialog implements ActionListener {
	private static final long serialVersionUID = -6972535603193389284L;
	private JList<String> lisEsquemas;
	private AplCheckboxList<String> lisUsuarios;
	private AplCheckboxList<String> lisGrupos;
	private JButton btnMarcarUsuarios;
	private JButton btnDesmarcarUsuarios;
	private JButton btnMarcarGrupos;
	private JButton btnDesmarcarGrupos;
	private JButton btnAceptar;
	private JButton btnCancelar;
	/**
	 * Schema name to its users. Filled once in cargarDatos and read by the selection handler, so
	 * no database call happens when the schema changes.
	 */
	final Map<String, List<String>> hUsuarios = new HashMap<>();
	final Map<String, List<String>> hGrupos = new HashMap<>();

	/**
	 * Becomes true only through the accept button. Cancel, its shortcut and closing the window
	 * leave it false.
	 */
	private boolean aceptar = false;

	private KeyListener keyHandler;

	public SeleccionarUsuariosGrupos(final JPanel parent) {
		super(TCap.getInstance(), Dialog.ModalityType.APPLICATION_MODAL);
		// Components must exist before cargarDatos, which sets the schema list model and selects
		// its first row.
		iniciarComponentes();
		cargarDatos();
		setLocationRelativeTo(parent);
		setVisible(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnMarcarUsuarios) {
			lisUsuarios.selectAll();
		}
		else if (e.getSource() == btnDesmarcarUsuarios) {
			lisUsuarios.clearSelection();
		}
		else if (e.getSource() == btnMarcarGrupos) {
			lisGrupos.selectAll();
		}
		else if (e.getSource() == btnDesmarcarGrupos) {
			lisGrupos.clearSelection();
		}
		else if (e.getSource() == btnAceptar) {
			aceptar = true;
			// The flag is set before dispose so that the caller, unblocked by dispose, already
			// sees it.
			dispose();
		}
		else if (e.getSource() == btnCancelar) {
			dispose();
		}
	}

	protected String getEsquema() {
		return lisEsquemas.getSelectedValue();
	}

	protected List<String> getGrupos() {
		final List<String> grupos = new ArrayList<>();
		for (final String grupo : lisGrupos.getSelectedCheckboxsList()) {
			// Keeps only the text before the first " - ": "g1 - Admins" yields "g1", and an entry
			// without the separator is returned whole.
			grupos.add(grupo.split(" - ")[0]);
		}
		return grupos;
	}

	protected List<String> getUsuarios() {
		// Unlike groups, users are returned exactly as the list shows them.
		return lisUsuarios.getSelectedCheckboxsList();
	}

	private void cargarDatos() {
		final MariaDbTools mariaDbTools = new MariaDbTools();
		final DefaultListModel<String> listModel = new DefaultListModel<>();
		// One users query and one groups query per schema: three schemas cost six calls before the
		// dialog appears.
		TCap.getInstance().esquemas.forEach(e -> {
			listModel.addElement(e);
			hUsuarios.put(e, mariaDbTools.getUsers(e));
			hGrupos.put(e, mariaDbTools.getGroups(e));
		});
		lisEsquemas.setModel(listModel);
		// Selecting row 0 fires EsquemasSelectionHandler, which fills and ticks both checkbox
		// lists for the first schema.
		lisEsquemas.setSelectedIndex(0);
	}

	private KeyListener getKeyHandler() {
		// Created lazily, so every component added below shares one handler instance and the
		// shortcuts work wherever the focus is.
		if (keyHandler == null) {
			keyHandler = new KeyHandler();
		}
		return keyHandler;
	}

	/**
	 * Inicializar todos los componentes gráficos del panel.
	 */
	private void iniciarComponentes() {
		try {
			// Components are then fetched by the names given in this form file, so those names
			// must match it.
			final FormCreator formCreator = new FormCreator(FormLoader.load("jfd/SeleccionarUsuariosGrupos.jfd"));
			final JPanel pnlGeneral = formCreator.createPanel();
			pnlGeneral.addKeyListener(getKeyHandler());
			getContentPane().add(pnlGeneral, BorderLayout.CENTER);

			// esquemas
			lisEsquemas = formCreator.getList("lisEsquemas");
			lisEsquemas.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			MiscComponent.setToolTip(lisEsquemas, Misc.getBundle("SeleccionarUsuariosGrupos.lisEsquemas.toolTipText"));
			lisEsquemas.addKeyListener(getKeyHandler());
			lisEsquemas.addListSelectionListener(new EsquemasSelectionHandler());
			// usuarios
			lisUsuarios = (AplCheckboxList<String>) formCreator.getList("lisUsuarios");
			lisUsuarios.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			MiscComponent.setToolTip(lisUsuarios, Misc.getBundle("SeleccionarUsuariosGrupos.lisUsuarios.toolTipText"));
			lisUsuarios.addKeyListener(getKeyHandler());

			btnMarcarUsuarios = formCreator.getButton("btnMarcarUsuarios");
			// The tooltip shows the text for action code 23, the same code KeyHandler maps to this
			// button, so hint and shortcut stay in step.
			MiscComponent.setToolTip(
					btnMarcarUsuarios,
					Misc.getBundle("SeleccionarUsuariosGrupos.btnMarcarUsuarios.toolTipText",
							AbstractKeyHandler.getText(23)));
			MiscComponent.setButtonIcon(btnMarcarUsuarios, "marcar18");
			btnMarcarUsuarios.addKeyListener(getKeyHandler());
			btnMarcarUsuarios.addActionListener(this);
			btnMarcarUsuarios.setCursor(new Cursor(Cursor.HAND_CURSOR));

			btnDesmarcarUsuarios = formCreator.getButton("btnDesmarcarUsuarios");
			MiscComponent.setToolTip(
					btnDesmarcarUsuarios,
					Misc.getBundle("SeleccionarUsuariosGrupos.btnDesmarcarUsuarios.toolTipText",
							AbstractKeyHandler.getText(24)));
			MiscComponent.setButtonIcon(btnDesmarcarUsuarios, "desmarcar18");
			btnDesmarcarUsuarios.addKeyListener(getKeyHandler());
			btnDesmarcarUsuarios.addActionListener(this);
			btnDesmarcarUsuarios.setCursor(new Cursor(Cursor.HAND_CURSOR));

			// grupos
			lisGrupos = (AplCheckboxList<String>) formCreator.getList("lisGrupos");
			lisGrupos.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			MiscComponent.setToolTip(lisGrupos, Misc.getBundle("SeleccionarUsuariosGrupos.lisGrupos.toolTipText"));
			lisGrupos.addKeyListener(getKeyHandler());

			btnMarcarGrupos = formCreator.getButton("btnMarcarGrupos");
			MiscComponent.setToolTip(btnMarcarGrupos, Misc.getBundle("SeleccionarUsuariosGrupos.btnMarcarGrupos.toolTipText",
					AbstractKeyHandler.getText(20)));
			MiscComponent.setButtonIcon(btnMarcarGrupos, "marcar18");
			btnMarcarGrupos.addKeyListener(getKeyHandler());
			btnMarcarGrupos.addActionListener(this);
			btnMarcarGrupos.setCursor(new Cursor(Cursor.HAND_CURSOR));

			btnDesmarcarGrupos = formCreator.getButton("btnDesmarcarGrupos");
			MiscComponent.setToolTip(btnDesmarcarGrupos, Misc.getBundle("SeleccionarUsuariosGrupos.btnDesmarcarGrupos.toolTipText",
					AbstractKeyHandler.getText(22)));
			MiscComponent.setButtonIcon(btnDesmarcarGrupos, "desmarcar18");
			btnDesmarcarGrupos.addKeyListener(getKeyHandler());
			btnDesmarcarGrupos.addActionListener(this);
			btnDesmarcarGrupos.setCursor(new Cursor(Cursor.HAND_CURSOR));

			btnAceptar = formCreator.getButton("btnAceptar");
			btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
			btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			btnAceptar.addKeyListener(getKeyHandler());
			btnAceptar.addActionListener(this);
			btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
			MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.text"));

			btnCancelar = formCreator.getButton("btnCancelar");
			btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
			btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			btnCancelar.addKeyListener(getKeyHandler());
			btnCancelar.addActionListener(this);
			btnCancelar.setCursor(new Cursor(Cursor.HAND_CURSOR));
			MiscComponent.setToolTip(btnCancelar, Misc.getBundle("btnCancelar.text"));

			setTitle(Misc.getBundle("SeleccionarUsuariosGrupos.title"));

			MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
		}
		catch (final Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	public boolean isAceptar() {
		return aceptar;
	}

	private class EsquemasSelectionHandler implements ListSelectionListener {

		@Override
		public void valueChanged(final ListSelectionEvent e) {
			// Skips the intermediate events raised while a selection is still changing and reacts
			// only to the final one.
			if (!e.getValueIsAdjusting()) {
				final String esquema = lisEsquemas.getSelectedValue();
				lisUsuarios.setCheckboxModel(hUsuarios.get(esquema));
				// Every user and group of the newly chosen schema starts ticked, and ticks made
				// under the previous schema are lost.
				lisUsuarios.selectAll();
				lisGrupos.setCheckboxModel(hGrupos.get(esquema));
				lisGrupos.selectAll();
			}
		}
	}

	private class KeyHandler extends AbstractKeyHandler {

		@Override
		public void keyPressed(final KeyEvent e) {
			// códigos de acción devueltos por AbstractKeyHandler.getAction
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case 1 -> btnCancelar.doClick();
			case 23 -> btnMarcarUsuarios.doClick();
			case 24 -> btnDesmarcarUsuarios.doClick();
			case 20 -> btnMarcarGrupos.doClick();
			case 22 -> btnDesmarcarGrupos.doClick();
			// Unhandled keys return without consuming, so the component's normal key processing
			// still happens.
			default -> {
				return;
			}
			}
			// Consumed so a handled shortcut does not also reach the focused component's own key
			// handling.
			e.consume();
		}

	}
}
