/*
 * Shows a dialog for building a template header, either from an existing image file or by
 * generating one from two text lines with their own font settings plus an optional image. The
 * constructor creates the components, fills the font and size lists, loads the data passed in and
 * then the font settings saved under tituloBean, and finally sets which controls are enabled. The
 * two radio buttons, through CabeceraItemHandler, decide which group of controls can be edited.
 * Accept either leaves a File in cabecera or sets borrarImagen, saves the settings and disposes
 * the dialog; the caller then reads the results through the protected getters.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AplComboBox;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.AplTextField;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.tcap.db.entity.Asignatura;
import com.midanix.tcap.gui.beans.CabeceraPlantillaBean;
import com.midanix.tcap.gui.main.TCap;
import com.midanix.tcap.gui.misc.TCapMisc;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.validation.ConstraintViolation;

public class CabeceraPlantilla extends AbstractAplDialog {
	private static final long serialVersionUID = 2727784982173999062L;

	private AplComboBox<String> cmbFuente1;
	private AplComboBox<Integer> cmbTamano1;
	private AplComboBox<String> cmbFuente2;
	private AplComboBox<Integer> cmbTamano2;
	private AplImageField imgImagen;
	private AplTextField texImagen;
	private AplTextField texTexto1;
	private AplTextField texTexto2;
	private JButton btnExaminar;
	private JButton btnImagen;
	private JButton btnAceptar;
	private JCheckBox chkNegrita1;
	private JCheckBox chkCursiva1;
	private JCheckBox chkCentrado1;
	private JCheckBox chkNegrita2;
	private JCheckBox chkCursiva2;
	private JCheckBox chkCentrado2;
	private JRadioButton radSeleccionar;
	private JRadioButton radGenerar;

	/**
	 * Header file produced on Accept; it stays null if the dialog closes another way or if
	 * generation fails.
	 */
	private File cabecera;
	/**
	 * Set only when generate mode is accepted with both texts null, which asks the caller to
	 * remove the header instead of using a file.
	 */
	private boolean borrarImagen = false;

	/**
	 * Key under which CabeceraPlantillaBean settings are loaded in cargarParametros and saved in
	 * guardarParametros.
	 */
	private final String tituloBean;
	private final CabeceraItemHandler cabeceraItemHandler = new CabeceraItemHandler();
	private final ItemHandler itemHandler = new ItemHandler();
	/**
	 * Created in iniciarComponentes once imgImagen exists; KeyHandler sends it every key that does
	 * not match a button action.
	 */
	private ImageKeyHandler imageKeyHandler;

	public CabeceraPlantilla(final Window padre, final String titulo, final ImageIcon imagen,
			final Asignatura asignatura, final String texto1, final String texto2, final boolean cargarCabecera,
			final String tituloBean) {
		// The order below matters: fields must exist before the focus policy uses them, and the
		// combos are filled in cargarDatos before cargarParametros selects saved values in them.
		super(padre, "jfd/CabeceraPlantilla.jfd", "CabeceraPlantilla");
		this.tituloBean = tituloBean;
		setTitulo(titulo);

		iniciarComponentes();

		// Tab order runs through the select-mode controls first, then the title line and then the
		// subtitle line.
		setFocusTraversalPolicy(new Component[] { radSeleccionar, texImagen, radGenerar, texTexto1, cmbFuente1, cmbTamano1,
				chkNegrita1, chkCursiva1, chkCentrado1, texTexto2, cmbFuente2, cmbTamano2, chkNegrita2, chkCursiva2, chkCentrado2 });

		cargarDatos(imagen, asignatura, texto1, texto2, cargarCabecera);
		cargarParametros();
		ajustarControles();

		// Shown last, so every control is already loaded and enabled or disabled correctly when
		// the dialog appears.
		setVisible(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// The base dialog handles its own actions first; the buttons of this dialog are then told
		// apart by event source.
		super.actionPerformed(e);
		if (e.getSource() == btnExaminar) {
			btnExaminarActionPerformed();
		} else if (e.getSource() == btnImagen) {
			// btnImagen has no action of its own: it opens the image field's popup menu, anchored
			// to the button.
			imgImagen.getPopupMenu().showPopup(btnImagen, true);
		} else if (e.getSource() == btnAceptar) {
			btnAceptarActionPerformed();
		}
	}

	@Override
	public void salir() {
		dispose();
	}

	@Override
	public void setFoco() {
		// Puts focus on the first editable field of whichever mode is selected.
		if (radSeleccionar.isSelected()) {
			texImagen.requestFocus();
		} else {
			texTexto1.requestFocus();
		}
	}

	@Override
	protected void ajustarControles() {
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		MiscComponent.setFocusEnter(getContentPane(), true);
		// radSeleccionar is disabled here, and cargarParametros always selects radGenerar, so the
		// dialog opens in generate mode.
		ajustarCarga();
		controles.activar();
		radSeleccionar.setEnabled(false);
		// Called with a null event to sync the enabled state once; the handler never reads its
		// event.
		cabeceraItemHandler.itemStateChanged(null);
	}

	@Override
	protected void ayuda() {
		AplOptionPane.showDialog(this, Misc.getBundle("msg.enDesarrolloAyuda"),
				Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	@Override
	protected AbstractAplDialog.DialogKeyHandler createKeyHandler() {
		return new KeyHandler();
	}

	@Override
	protected Set<ConstraintViolation<?>> validar(final Component component) {
		// Returns null; input is checked on Accept instead, through comprobar and
		// Font2Img.comprobar.
		return null;
	}

	protected File getCabecera() {
		return cabecera;
	}

	protected ImageIcon getImageIcon() {
		return imgImagen.getImageIcon() == null ? null : imgImagen.getImageIcon();
	}

	protected String getTexto1() {
		return texTexto1.getText();
	}

	protected String getTexto2() {
		return texTexto2.getText();
	}

	protected boolean isBorrarImagen() {
		return borrarImagen;
	}

	private void btnAceptarActionPerformed() {
		// In select mode nothing happens if comprobar fails, because the else branch only tests
		// generate mode.
		if (radSeleccionar.isSelected() && comprobar()) {
			cabecera = AbstractGenerarHoja.generarCabecera(texImagen.getText());
			cerrar();
		} else if (radGenerar.isSelected()) {
			// Both texts null means there is nothing to draw, so the dialog closes with no file
			// and borrarImagen set.
			if (getTexto1() == null && getTexto2() == null) {
				borrarImagen = true;
				cerrar();
			} else {
				try {
					// The temporary JPEG path is only a target for Font2Img; the file it returns
					// becomes cabecera.
					final File aux = File.createTempFile("header", ".jpg");
					final Font2Img font2Img = new Font2Img(aux.getPath(), getTexto1(), getTexto2(), getFuente1(),
							getFuente2(), chkCentrado1.isSelected(), chkCentrado2.isSelected(), getImagen());
					final List<String> lista = font2Img.comprobar();
					// An empty list from Font2Img.comprobar means the input can be rendered;
					// otherwise each problem is shown and the dialog stays open.
					if (lista.isEmpty()) {
						cabecera = font2Img.generarFichero();
						cerrar();
					} else {
						TCapMisc.mostrarErrorCabecera(getContentPane(), lista);
						setFoco();
					}
				} catch (final Exception e) {
					// Any failure is only logged, so the dialog stays open with cabecera
					// unchanged.
					AplLogger.LOG.error(e.getLocalizedMessage(), e);
				}
			}
		}
	}

	private void btnExaminarActionPerformed() {
		final JFileChooser dialogo = new JFileChooser();
		TCapMisc.setApproveButton(dialogo);
		dialogo.setDialogTitle(texImagen.getToolTipText());
		// Only suffixes that ImageIO can read are offered.
		dialogo.setFileFilter(new FileNameExtensionFilter(
				Misc.getComponentBundle("jfc.image.description"), ImageIO.getReaderFileSuffixes()));
		// The chooser starts at the path already typed, if any.
		setSelectedFile(dialogo, texImagen.getText(), true);
		if (dialogo.showOpenDialog(getContentPane()) == JFileChooser.APPROVE_OPTION) {
			texImagen.setText(dialogo.getSelectedFile().getPath());
		}
		// Focus returns to the path field whether the user approved or cancelled.
		texImagen.requestFocus();
	}

	private void cargarDatos(final ImageIcon imagen, final Asignatura asignatura, final String texto1, final String texto2,
			final boolean cargarCabecera) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fuentes = ge.getAvailableFontFamilyNames();
		for (String fuente : fuentes) {
			cmbFuente1.addItem(fuente);
			cmbFuente2.addItem(fuente);
		}

		// Adds the even sizes 14 to 30, which gives nine entries: 14, 16, …, 30.
		for (int i = 14; i <= 30; i += 2) {
			cmbTamano1.addItem(i);
			cmbTamano2.addItem(i);
		}

		// Packed after the combos are filled so the layout fits their contents.
		pack();

		// Without a subject, the image and both texts are taken only when cargarCabecera is true;
		// otherwise they are cleared.
		if (asignatura == null) {
			if (imagen != null && cargarCabecera) {
				imgImagen.setImageIcon(imagen);
				// The empty-key client property holds the image description, which
				// guardarParametros saves.
				imgImagen.putClientProperty("", imagen.getDescription());
			} else {
				imgImagen.setImageIcon(null);
			}

			texTexto1.setText(cargarCabecera ? texto1 : null);
			texTexto2.setText(cargarCabecera ? texto2 : null);
		} else {
			// With a subject, cargarCabecera decides between the given image (or none) and the
			// centre's image. If the centre has no image, the field is left as it was.
			if (imagen != null && cargarCabecera) {
				imgImagen.setImageIcon(imagen);
			} else if (cargarCabecera) {
				imgImagen.setImageIcon(null);
			} else if (asignatura.getCentro().getImagen() != null) {
				imgImagen.setImageIcon(asignatura.getCentro().getImagen().getImagenIcon());
			}

			// Title line defaults to the subject name; the subtitle always takes texto2 as passed
			// in.
			texTexto1.setText(cargarCabecera ? texto1 : asignatura.getNombre());
			texTexto2.setText(texto2);
		}
	}

	private void cargarParametros() {
		// Only font, size, bold, italic and centring are restored here; the saved mode, texts and
		// image are written by guardarParametros but not read back in this method.
		CabeceraPlantillaBean bean = Misc.loadBean(CabeceraPlantillaBean.class, tituloBean);

		radGenerar.setSelected(true);

		cmbFuente1.setSelectedItem(bean.getFuente1());
		cmbTamano1.setSelectedItem(bean.getTamano1());
		chkNegrita1.setSelected(bean.isNegrita1());
		chkCursiva1.setSelected(bean.isCursiva1());
		chkCentrado1.setSelected(bean.isCentrado1());

		cmbFuente2.setSelectedItem(bean.getFuente2());
		cmbTamano2.setSelectedItem(bean.getTamano2());
		chkNegrita2.setSelected(bean.isNegrita2());
		chkCursiva2.setSelected(bean.isCursiva2());
		chkCentrado2.setSelected(bean.isCentrado2());
	}

	private void cerrar() {
		// Settings are saved before dispose on every Accept path.
		guardarParametros();
		salir();
	}

	/**
	 * Runs three checks in order and stops at the first failure, which shows a warning and returns
	 * focus to the path field: empty path, missing or directory path, then any message from
	 * AbstractGenerarHoja.comprobarImagen.
	 */
	private boolean comprobar() {
		if (texImagen.isEmpty()) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("msg.requerido", texImagen.getToolTipText()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texImagen.requestFocus();
			return false;
		}

		if (!new File(texImagen.getText()).exists() || new File(texImagen.getText()).isDirectory()) {
			AplOptionPane.showDialog(getContentPane(),
					Misc.getBundle("msg.imagenIncorrecta"),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texImagen.requestFocus();
			return false;
		}

		String msj = AbstractGenerarHoja.comprobarImagen(texImagen.getText());
		if (msj != null) {
			AplOptionPane.showDialog(getContentPane(), msj, Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			texImagen.requestFocus();
			return false;
		}

		return true;
	}

	private Font getFuente1() {
		// Combines the bold and italic flags with the chosen family and size.
		return TCapMisc.getFont(chkNegrita1.isSelected(), chkCursiva1.isSelected(),
				cmbFuente1.getSelectedItem(), cmbTamano1.getSelectedItem());
	}

	private Font getFuente2() {
		return TCapMisc.getFont(chkNegrita2.isSelected(), chkCursiva2.isSelected(),
				cmbFuente2.getSelectedItem(), cmbTamano2.getSelectedItem());
	}

	private Image getImagen() {
		return imgImagen.getImageIcon() == null ? null : imgImagen.getImageIcon().getImage();
	}

	private void guardarParametros() {
		CabeceraPlantillaBean bean = new CabeceraPlantillaBean();
		bean.setSeleccionar(radSeleccionar.isSelected());
		// Select mode stores the typed path; generate mode stores the image description only if
		// one was recorded.
		if (radSeleccionar.isSelected()) {
			bean.setImagenSeleccionar(texImagen.getText());
		} else {
			if (imgImagen.getClientProperty("") != null) {
				bean.setImagen(imgImagen.getClientProperty("").toString());
			}
		}
		bean.setTexto1(getTexto1());
		bean.setFuente1(cmbFuente1.getSelectedItem());
		bean.setTamano1(cmbTamano1.getSelectedItem());
		bean.setNegrita1(chkNegrita1.isSelected());
		bean.setCursiva1(chkCursiva1.isSelected());
		bean.setCentrado1(chkCentrado1.isSelected());
		bean.setTexto2(getTexto2());
		bean.setFuente2(cmbFuente2.getSelectedItem());
		bean.setTamano2(cmbTamano2.getSelectedItem());
		bean.setNegrita2(chkNegrita2.isSelected());
		bean.setCursiva2(chkCursiva2.isSelected());
		bean.setCentrado2(chkCentrado2.isSelected());
		Misc.saveBean(tituloBean, bean);
	}

	private void iniciarComponentes() {
		// Components are bound by name to the form loaded in the constructor; the tooltip and
		// label keys come from the component bundle.
		radSeleccionar = getRadioButton("radSeleccionar", null);
		radSeleccionar.addItemListener(cabeceraItemHandler);
		texImagen = getTextField("texImagen", "texImagenCabecera.toolTipText", false, new String[] {});
		// Action code 19 matches the case in KeyHandler that clicks this button.
		btnExaminar = getButton("btnExaminar", "btnExaminar.toolTipText", "examinar18", new String[] { AbstractKeyHandler.getText(19) });
		radGenerar = getRadioButton("radGenerar", null);
		radGenerar.addItemListener(cabeceraItemHandler);
		imgImagen = getImageField("imgImagen");
		imageKeyHandler = new ImageKeyHandler(imgImagen);
		// Keeps the description property in step with the image; clearing the image leaves the
		// previous description in place.
		imgImagen.setChangeListener((oldImage, newImage) -> {
			if (newImage != null) {
				imgImagen.putClientProperty("", newImage.getDescription());
			}
		});
		btnImagen = getButton("btnImagen", "btnImagen.toolTipText", "imagen18", new String[] { AbstractKeyHandler.getText(29) });
		getPanel("pnlTitulo");
		getLabel("lblTexto1", "CabeceraPlantilla.lblTexto.text");
		texTexto1 = getTextField("texTexto1");
		getLabel("lblFuente1", "CabeceraPlantilla.lblFuente.text");
		cmbFuente1 = getComboBox("cmbFuente1");
		getLabel("lblTamano1", "CabeceraPlantilla.lblTamano.text");
		cmbTamano1 = getComboBox("cmbTamano1");
		chkNegrita1 = getCheckBox("chkNegrita1", "CabeceraPlantilla.chkNegrita.text");
		chkCursiva1 = getCheckBox("chkCursiva1", "CabeceraPlantilla.chkCursiva.text");
		chkCentrado1 = getCheckBox("chkCentrado1", "CabeceraPlantilla.chkCentrado.text");
		chkCentrado1.addItemListener(itemHandler);
		getPanel("pnlSubtitulo");
		getLabel("lblTexto2", "CabeceraPlantilla.lblTexto.text");
		texTexto2 = getTextField("texTexto2");
		getLabel("lblFuente2", "CabeceraPlantilla.lblFuente.text");
		cmbFuente2 = getComboBox("cmbFuente2");
		getLabel("lblTamano2", "CabeceraPlantilla.lblTamano.text");
		cmbTamano2 = getComboBox("cmbTamano2");
		chkNegrita2 = getCheckBox("chkNegrita2", "CabeceraPlantilla.chkNegrita.text");
		chkCursiva2 = getCheckBox("chkCursiva2", "CabeceraPlantilla.chkCursiva.text");
		chkCentrado2 = getCheckBox("chkCentrado2", "CabeceraPlantilla.chkCentrado.text");
		chkCentrado2.addItemListener(itemHandler);
		btnAceptar = getButton("btnAceptar", "btnAceptar.toolTipText", "guardar22", new String[] { AbstractKeyHandler.getText(82) });

		setTitle(getTitulo());
		MiscComponent.setWindowSize(this, 0, TCap.getInstance().getPanel());
	}

	/**
	 * Enables the path controls in select mode and the image and text controls in generate mode,
	 * then moves focus to match.
	 */
	private class CabeceraItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			texImagen.setEnabled(radSeleccionar.isSelected());
			btnExaminar.setEnabled(radSeleccionar.isSelected());

			imgImagen.setEnabled(radGenerar.isSelected());
			btnImagen.setEnabled(radGenerar.isSelected());

			texTexto1.setEnabled(radGenerar.isSelected());
			cmbFuente1.setEnabled(radGenerar.isSelected());
			cmbTamano1.setEnabled(radGenerar.isSelected());
			chkNegrita1.setEnabled(radGenerar.isSelected());
			chkCursiva1.setEnabled(radGenerar.isSelected());
			chkCentrado1.setEnabled(radGenerar.isSelected());

			texTexto2.setEnabled(radGenerar.isSelected());
			cmbFuente2.setEnabled(radGenerar.isSelected());
			cmbTamano2.setEnabled(radGenerar.isSelected());
			chkNegrita2.setEnabled(radGenerar.isSelected());
			chkCursiva2.setEnabled(radGenerar.isSelected());
			chkCentrado2.setEnabled(radGenerar.isSelected());
			setFoco();
		}
	}

	/**
	 * Keeps both centring boxes equal. The echo event ends because setting a box to the value it
	 * already has fires no further item event.
	 */
	private class ItemHandler implements ItemListener {
		@Override
		public void itemStateChanged(final ItemEvent e) {
			if (e.getSource() == chkCentrado1) {
				chkCentrado2.setSelected(chkCentrado1.isSelected());
			} else {
				chkCentrado1.setSelected(chkCentrado2.isSelected());
			}
		}
	}

	/**
	 * Turns the action codes from getAction into button clicks. A -1 code returns without
	 * consuming the key, and unmapped codes go to imageKeyHandler, also unconsumed.
	 */
	private class KeyHandler extends AbstractAplDialog.DialogKeyHandler {
		private KeyHandler() {
			super(CabeceraPlantilla.this);
		}

		@Override
		public void keyPressed(final KeyEvent e) {
			super.keyPressed(e);
			// Action codes match those passed to AbstractKeyHandler.getText for each button
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1: return;
			case 19:
				// Browse is only triggered while the path field has focus.
				if (e.getComponent() == texImagen) {
					btnExaminar.doClick();
				}
				break;
			case 29:
				btnImagen.doClick();
				break;
			case 82:
				btnAceptar.doClick();
				break;
			default:
				imageKeyHandler.keyPressed(e);
				return;
			}
			e.consume();
		}
	}
}
