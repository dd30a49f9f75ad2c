/*
 * Shows the logged-in user's name and email as read-only fields, and a combo box of that user's
 * groups. Accepting stores the chosen group in `UserData` and switches `TCap` either back to
 * authentication (no group) or to the logo view with the menu enabled. The constructor has to
 * build the components before `setUsuario` and `mostrarGrupos` fill them. `mostrarGrupos` is
 * public, so it can refill the list later.
 */
package com.midanix.tcap.gui.inicio;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplLabel;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SeleccionarGrupo extends JPanel implements ActionListener {

	private static final long	serialVersionUID	= -1845679808258721824L;

	private AplComboBox<Object>	cmbGrupo;
	private AplTextField		texUsuario,
								texCorreo;
	private JButton				btnAceptar,
								btnCancelar,
								btnAyuda;

	private final KeyHandler	keyHandler			= new KeyHandler();

	public SeleccionarGrupo() {
		super();
		iniciarComponentes();
		setUsuario();
		mostrarGrupos();
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == btnAyuda)
			btnAyudaActionPerformed();
		else if (e.getSource() == btnAceptar)
			btnAceptarActionPerformed();
		else if (e.getSource() == btnCancelar)
			btnCancelarActionPerformed();
	}

	/**
	 * Rebuilds the list in the order of `getGruposOrdenados`. Preselection prefers the group
	 * already in `UserData`. Failing that, it takes the first listed group whose id equals the id
	 * saved in the config bean. For example, with a saved id of 7 and listed ids 3, 7 and 9, the
	 * group with id 7 is selected. Once a group is found, the loop skips the checks for the
	 * remaining groups. If nothing matches, no selection is forced.
	 */
	public void mostrarGrupos() {
		cmbGrupo.removeAllItems();
		// mostramos sólo los grupos del usuario
		Grupo grupo = UserData.getInstance().getGrupo();
		for (Grupo aux : UserData.getInstance().getUsuario().getGruposOrdenados()) {
			cmbGrupo.addItem(aux);
			// hay que mirar si el grupo está o no
			if (grupo == null)
				// coger por defecto el anterior, si tenía uno guardado
				if (TCap.getInstance().bean.getIdGrupo() != null)
					if (aux.getId().equals(TCap.getInstance().bean.getIdGrupo()))
						grupo = aux;
		}
		if (grupo != null)
			cmbGrupo.setSelectedItem(grupo);
	}

	public void setFoco() {
		cmbGrupo.requestFocus();
	}

	/**
	 * On localhost the name is the free-text one stored by registration. Otherwise it is the name
	 * of the `usuario` entity.
	 */
	public void setUsuario() {
		texUsuario.setText(TCapMisc.isLocalHost() ? UserData.getInstance().getProfesor() : UserData.getInstance()
				.getUsuario().getNombre());
		texCorreo.setText(UserData.getInstance().getCorreo());
	}

	/**
	 * An empty combo yields a null selection, which sends the user back to authentication instead
	 * of entering the main view.
	 */
	private void btnAceptarActionPerformed() {
		UserData.getInstance().setGrupo((Grupo) cmbGrupo.getSelectedItem());
		if (UserData.getInstance().getGrupo() == null)
			TCap.getInstance().mostrarAutenticacion();
		else {
			TCap.getInstance().panelLogo();
			TCap.getInstance().habilitarMenu();
			TCap.getInstance().setGrupo();
		}
	}

	private void btnAyudaActionPerformed() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * With no group chosen yet, there is nothing to return to, so authentication is shown.
	 * Otherwise the previous group stays active and the logo view returns.
	 */
	private void btnCancelarActionPerformed() {
		if (UserData.getInstance().getGrupo() == null)
			TCap.getInstance().mostrarAutenticacion();
		else
			TCap.getInstance().panelLogo();
	}

	/**
	 * Loads `jfd/SeleccionarGrupo.jfd`. The user and email fields are disabled, so they only
	 * display data. The combo cast is unchecked. Errors are shown and logged, and the panel is
	 * only added if every step succeeds.
	 */
	private void iniciarComponentes() {
		FormCreator formCreator = null;
		try {
			formCreator = new FormCreator(FormLoader.load("jfd/SeleccionarGrupo.jfd"));
			JPanel pnlGeneral = formCreator.createPanel();
			AplLabel lblUsuario = (AplLabel) formCreator.getLabel("lblUsuario");
			lblUsuario.setText(Misc.getBundle("lblUsuario.text"));
			texUsuario = (AplTextField) formCreator.getTextField("texUsuario");
			MiscComponent.setToolTip(texUsuario, Misc.getBundle("texUsuario.toolTipText"));
			texUsuario.setEnabled(false);
			AplLabel lblCorreo = (AplLabel) formCreator.getLabel("lblCorreo");
			lblCorreo.setText(Misc.getBundle("lblCorreo.text"));
			texCorreo = (AplTextField) formCreator.getTextField("texCorreo");
			MiscComponent.setToolTip(texCorreo, Misc.getBundle("texCorreo.toolTipText"));
			texCorreo.setEnabled(false);
			AplLabel lblGrupo = (AplLabel) formCreator.getLabel("lblGrupo");
			lblGrupo.setText(Misc.getBundle("lblGrupo.text"));
			cmbGrupo = (AplComboBox<Object>) formCreator.getComboBox("cmbGrupo");
			MiscComponent.setToolTip(cmbGrupo, Misc.getBundle("SeleccionarGrupo.cmbGrupo.toolTipText"));
			cmbGrupo.addKeyListener(keyHandler);
			cmbGrupo.setRenderer(new GrupoListCellRenderer());

			btnAyuda = formCreator.getButton("btnAyuda");
			MiscComponent.setToolTip(btnAyuda, Misc.getBundle("btnAyuda.toolTipText",
					new String[] { Misc.getBundle("SeleccionarGrupo.title"),
							AbstractKeyHandler.getText(4) }));
			MiscComponent.setButtonIcon(btnAyuda, "ayuda22");
			btnAyuda.addKeyListener(keyHandler);
			btnAyuda.addActionListener(this);
			btnAyuda.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnAceptar = formCreator.getButton("btnAceptar");
			MiscComponent.setToolTip(btnAceptar, Misc.getBundle("btnAceptar.toolTipText",
					new String[] { AbstractKeyHandler.getText(42) }));
			btnAceptar.setText(Misc.getBundle("btnAceptar.text"));
			btnAceptar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnAceptar.mnemonic")));
			btnAceptar.addKeyListener(keyHandler);
			btnAceptar.addActionListener(this);
			btnAceptar.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnCancelar = formCreator.getButton("btnCancelar");
			MiscComponent.setToolTip(btnCancelar, Misc.getBundle("btnCancelar.toolTipText",
					new String[] { AbstractKeyHandler.getText(1) }));
			btnCancelar.setText(Misc.getBundle("btnCancelar.text"));
			btnCancelar.setMnemonic(Misc.getMnemonic(Misc.getBundle("btnCancelar.mnemonic")));
			btnCancelar.addKeyListener(keyHandler);
			btnCancelar.addActionListener(this);
			btnCancelar.setCursor(new Cursor(Cursor.HAND_CURSOR));
			add(pnlGeneral);
		} catch (Exception e) {
			AplOptionPane.showDialog(this, e.getLocalizedMessage(),
					Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Renders each entry as code, " - ", name. A null value, as in an empty combo, keeps the
	 * default text. Any non-null value must be a `Grupo` or the cast fails. `grupo` only holds the
	 * last rendered value.
	 */
	private class GrupoListCellRenderer extends DefaultListCellRenderer {

		private static final long	serialVersionUID	= 857765416830873647L;
		Grupo						grupo;

		@Override
		public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
				final boolean isSelected, final boolean cellHasFocus) {
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			grupo = (Grupo) value;
			if (grupo != null)
				label.setText(Misc.buildString(grupo.getCodigo(), " - ", grupo.getNombre()));
			return label;
		}

	}

	/**
	 * Attached to the combo and the buttons. Action 1 clicks cancel, 4 clicks help and 42 clicks
	 * accept. Only those three codes are consumed.
	 */
	private class KeyHandler extends AbstractKeyHandler {

		@Override
		public void keyPressed(final KeyEvent e) {
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1:
				return;
			case 1:
				btnCancelar.doClick();
				break;
			case 4:
				btnAyuda.doClick();
				break;
			case 42:
				btnAceptar.doClick();
				break;
			default:
				return;
			}
			e.consume();
		}
	}

}
