package com.midanix.components;

import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.im4java.core.ConvertCmd;
import org.im4java.core.IM4JavaException;
import org.im4java.core.IMOperation;
import org.im4java.process.ProcessStarter;

/**
 * Campo de imagen. Guarda la imagen que se muestra y la original de la que procede, y las cambia
 * con su menú (copiar, pegar, insertar desde un fichero, borrar, redimensionar, volver al tamaño
 * original, aplanar). Una imagen nueva elegida por el usuario tiene descripción (la ruta de su
 * fichero); las que se cargan de la base de datos no, y así los formularios saben qué guardar.
 * La barra de herramientas (abrir, nueva ventana y zoom) se muestra sobre la imagen o dentro del
 * menú.
 */
public class AplImageField extends JPanel {

	private static final long serialVersionUID = -1730227478264823412L;

	/** Ajuste: la imagen a su tamaño, con el zoom. */
	public static final int TAMANO_ORIGINAL = 0;

	/** Ajuste: la imagen al ancho del campo. */
	public static final int AJUSTAR_ANCHO = 1;

	/** Ajuste: la imagen entera dentro del campo, sin ampliarla. */
	public static final int AJUSTAR_TODO = 2;

	/**
	 * Example: zoom 1 becomes 1.25, then 1.5625. Reducing divides by 1.25 and returns to 1.25.
	 */
	private static final double FACTOR_ZOOM = 1.25;

	private static final String CLAVE = "AplImageField.";

	/**
	 * Image that is shown; null means the field is empty.
	 */
	private ImageIcon imageIcon;

	/**
	 * Source used for showing in a new window and for going back to the original size.
	 */
	private ImageIcon original;

	private transient AbstractAplDialog form;

	private String chooseTitle;

	private transient BiConsumer<ImageIcon, ImageIcon> changeListener;

	private final ImagePopup popupMenu = new ImagePopup();

	private final JToolBar toolBar = new JToolBar();

	private final JButton btnAbrir = getBoton("examinar18", "abrir");

	private final JButton btnNuevaVentana = getBoton("expandir18", "nuevaVentana");

	private final Lienzo lienzo = new Lienzo();

	private final JScrollPane scrImagen = new JScrollPane(lienzo);

	private int ajuste = AJUSTAR_TODO;

	private double zoom = 1;

	/**
	 * The size requested by the caller. The bar above the image only shows when it is not placed
	 * in the menu.
	 */
	private boolean toolBarVisible;

	private boolean toolBarInPopup = true;

	/** Crea el campo sin imagen. */
	public AplImageField() {
		this(null);
	}

	/**
	 * Crea el campo con una imagen, que también es la original.
	 *
	 * @param imagen Imagen.
	 */
	public AplImageField(final ImageIcon imagen) {
		super(new BorderLayout());
		// The open button goes through the menu action, so it gets the same check for a disabled
		// field.
		btnAbrir.addActionListener(e -> popupMenu.insertImage());
		btnNuevaVentana.addActionListener(e -> showImageInNewFrame());
		toolBar.setFloatable(false);
		toolBar.add(btnAbrir);
		toolBar.add(btnNuevaVentana);
		final JButton btnAumentar = getBoton("aumentarZoom18", "aumentarZoom");
		final JButton btnReducir = getBoton("reducirZoom18", "reducirZoom");
		final JButton btnAjustar = getBoton("ajustar18", "ajustar");
		btnAumentar.addActionListener(e -> ampliar(FACTOR_ZOOM));
		btnReducir.addActionListener(e -> ampliar(1 / FACTOR_ZOOM));
		btnAjustar.addActionListener(e -> fitImage(AJUSTAR_TODO));
		toolBar.add(btnAumentar);
		toolBar.add(btnReducir);
		toolBar.add(btnAjustar);
		toolBar.setVisible(false);
		add(toolBar, BorderLayout.NORTH);
		add(scrImagen, BorderLayout.CENTER);
		lienzo.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent e) {
				// Both press and release are checked because platforms differ in which one is the
				// popup trigger.
				mostrarMenu(e);
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				mostrarMenu(e);
			}

			@Override
			public void mouseClicked(final MouseEvent e) {
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					showImageInNewFrame();
				}
			}

			private void mostrarMenu(final MouseEvent e) {
				if (e.isPopupTrigger()) {
					popupMenu.preparar(true);
					popupMenu.show(lienzo, e.getX(), e.getY());
				}
			}
		});
		// No notice is sent for the initial image.
		setImageIcon(imagen, imagen, false);
	}

	public ImageIcon getImageIcon() {
		return imageIcon;
	}

	public ImageIcon getOriginal() {
		return original;
	}

	/**
	 * Obtiene la descripción de la imagen.
	 *
	 * @return La ruta de una imagen nueva, o {@code null} si no hay imagen o no es nueva.
	 */
	public String getDescription() {
		return imageIcon == null ? null : imageIcon.getDescription();
	}

	/**
	 * Pone una imagen, que también es la original.
	 *
	 * @param imagen Imagen; {@code null} deja el campo vacío.
	 */
	public void setImageIcon(final ImageIcon imagen) {
		setImageIcon(imagen, imagen, true);
	}

	/**
	 * Pone una imagen, que también es la original.
	 *
	 * @param imagen Imagen; {@code null} deja el campo vacío.
	 * @param avisar {@code false} para no avisar al escuchador de cambios.
	 */
	public void setImageIcon(final ImageIcon imagen, final boolean avisar) {
		setImageIcon(imagen, imagen, avisar);
	}

	/**
	 * Pone una imagen y la original de la que procede.
	 *
	 * @param imagen Imagen que se muestra.
	 * @param original Imagen original.
	 */
	public void setImageIcon(final ImageIcon imagen, final ImageIcon original) {
		setImageIcon(imagen, original, true);
	}

	private void setImageIcon(final ImageIcon imagen, final ImageIcon original, final boolean avisar) {
		final ImageIcon anterior = imageIcon;
		this.imageIcon = imagen;
		this.original = original;
		// The fields are updated before repainting and before the listener runs, so the listener
		// sees the new state.
		lienzo.revalidate();
		lienzo.repaint();
		// Only a different instance notifies the listener; setting the same icon again is silent.
		if (avisar && changeListener != null && anterior != imagen) {
			changeListener.accept(anterior, imagen);
		}
	}

	/**
	 * Establece el formulario del campo, que es el dueño de sus ventanas.
	 *
	 * @param form Formulario.
	 */
	public void setForm(final AbstractAplDialog form) {
		this.form = form;
	}

	/**
	 * Establece el título del diálogo de elegir el fichero de la imagen.
	 *
	 * @param chooseTitle Título.
	 */
	public void setChooseTitle(final String chooseTitle) {
		this.chooseTitle = chooseTitle;
	}

	/**
	 * Establece el escuchador de los cambios de imagen, que recibe la imagen anterior y la nueva.
	 *
	 * @param changeListener Escuchador; {@code null} para quitarlo.
	 */
	public void setChangeListener(final BiConsumer<ImageIcon, ImageIcon> changeListener) {
		this.changeListener = changeListener;
	}

	public ImagePopup getPopupMenu() {
		return popupMenu;
	}

	/**
	 * Ajusta la imagen al campo.
	 *
	 * @param ajuste {@link #TAMANO_ORIGINAL}, {@link #AJUSTAR_ANCHO} o {@link #AJUSTAR_TODO}.
	 */
	public void fitImage(final int ajuste) {
		this.ajuste = ajuste;
		if (ajuste == TAMANO_ORIGINAL) {
			// Other modes keep the old zoom, which getEscala ignores until the mode is
			// TAMANO_ORIGINAL.
			zoom = 1;
		}
		lienzo.revalidate();
		lienzo.repaint();
	}

	public void setToolBarVisible(final boolean toolBarVisible) {
		this.toolBarVisible = toolBarVisible;
		// The bar and the menu items are never shown together; preparar uses the same two flags.
		toolBar.setVisible(toolBarVisible && !toolBarInPopup);
	}

	/**
	 * Indica si las acciones de la barra de herramientas se ofrecen en el menú en lugar de sobre la
	 * imagen.
	 *
	 * @param toolBarInPopup {@code true} para ofrecerlas en el menú.
	 */
	public void setToolBarInPopup(final boolean toolBarInPopup) {
		this.toolBarInPopup = toolBarInPopup;
		// Shows or hides the bar again under the new placement.
		setToolBarVisible(toolBarVisible);
	}

	public void setButtonOpenFileVisible(final boolean visible) {
		btnAbrir.setVisible(visible);
	}

	public void setButtonNewFrameVisible(final boolean visible) {
		btnNuevaVentana.setVisible(visible);
	}

	/** El texto de ayuda se ve también sobre la imagen, que ocupa todo el campo. */
	@Override
	public void setToolTipText(final String text) {
		super.setToolTipText(text);
		lienzo.setToolTipText(text);
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		// Only the open button follows the enabled state. The zoom buttons and the new-window
		// button still work on a disabled field.
		btnAbrir.setEnabled(enabled);
	}

	/** Muestra la imagen original en una ventana aparte, a su tamaño y con zoom. */
	public void showImageInNewFrame() {
		// The original is preferred, so a reduced image is seen at full quality.
		final ImageIcon imagen = original == null ? imageIcon : original;
		if (imagen == null) {
			return;
		}
		// Without a form, the owner is the window that contains the field, which may be null.
		final Window owner = form == null ? SwingUtilities.getWindowAncestor(this) : form;
		final JDialog ventana = new JDialog(owner, form == null ? chooseTitle : form.getTitulo());
		final AplImageField campo = new AplImageField(imagen);
		// The copy is disabled so its menu cannot change the image. It shows the zoom bar above
		// the image, without the open or new-window buttons.
		campo.setEnabled(false);
		campo.setButtonOpenFileVisible(false);
		campo.setButtonNewFrameVisible(false);
		campo.setToolBarInPopup(false);
		campo.setToolBarVisible(true);
		campo.fitImage(TAMANO_ORIGINAL);
		ventana.getContentPane().add(campo);
		ventana.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		ventana.pack();
		final Rectangle pantalla = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// The window is packed to the image size and then capped at 90% of the usable screen. For
		// example, 1920×1040 bounds allow at most 1728×936.
		ventana.setSize(Math.min(ventana.getWidth(), pantalla.width * 9 / 10), Math.min(ventana.getHeight(), pantalla.height * 9 / 10));
		ventana.setLocationRelativeTo(owner);
		ventana.setVisible(true);
	}

	/**
	 * Convierte con ImageMagick una imagen que Java no sabe leer (la de la ruta de su descripción) a
	 * PNG.
	 *
	 * @param imagen Imagen que no se puede leer.
	 *
	 * @return La imagen convertida, con la ruta del PNG como descripción.
	 *
	 * @throws ClassCastException Si no se puede convertir; el mensaje explica el motivo.
	 */
	public static ImageIcon convertToReadable(final ImageIcon imagen) {
		// The file path is taken from the description, so only an image with a path, such as a new
		// one, can be converted.
		final String origen = imagen.getDescription();
		try {
			final File destino = File.createTempFile("tcap-", ".png");
			// The temporary file is only deleted when the JVM exits.
			destino.deleteOnExit();
			final IMOperation operacion = new IMOperation();
			operacion.addImage(origen);
			operacion.addImage(destino.getPath());
			new ConvertCmd().run(operacion);
			final ImageIcon convertida = new ImageIcon(destino.getPath());
			// A height of -1 means the converted file could not be loaded either.
			if (convertida.getIconHeight() != -1) {
				return convertida;
			}
		} catch (final IOException | IM4JavaException e) {
			// A ClassCastException carries the localized message; insertImage catches it and shows
			// that message.
			throw new ClassCastException(Misc.getComponentBundle(CLAVE + "errorConvertir", origen, e.getLocalizedMessage()));
		} catch (final InterruptedException e) {
			// The interrupt flag is restored, and the method ends with the general error and an
			// empty reason.
			Thread.currentThread().interrupt();
		}
		throw new ClassCastException(Misc.getComponentBundle(CLAVE + "errorConvertir", origen, ""));
	}

	/**
	 * Establece la carpeta de los programas de ImageMagick.
	 *
	 * @param path Carpeta; {@code null} para buscarlos en el PATH del sistema.
	 */
	public static void setImageMagickPath(final String path) {
		// This setting is global and affects every ConvertCmd in the JVM.
		ProcessStarter.setGlobalSearchPath(path);
	}

	private static JButton getBoton(final String icono, final String clave) {
		final JButton boton = new JButton();
		MiscComponent.setButtonIcon(boton, icono);
		MiscComponent.setToolTip(boton, Misc.getComponentBundle(CLAVE + clave));
		// Clicking a tool button does not take focus away from the form fields.
		boton.setFocusable(false);
		return boton;
	}

	private void ampliar(final double factor) {
		// Zoom starts from the scale on screen, so zooming in from a fit of 0.4 gives 0.5. The
		// mode then becomes TAMANO_ORIGINAL so that the zoom is used.
		zoom = lienzo.getEscala() * factor;
		ajuste = TAMANO_ORIGINAL;
		lienzo.revalidate();
		lienzo.repaint();
	}

	private Component getPadre() {
		// Dialogs are placed over the form when there is one.
		return form == null ? this : form.getContentPane();
	}

	/**
	 * Crea una imagen nueva guardándola en un PNG temporal, cuya ruta es su descripción.
	 */
	private ImageIcon crearImagen(final Image imagen) {
		// ImageIcon waits for the image to load, so its width and height are known. Drawing into
		// an ARGB buffer keeps transparency.
		final ImageIcon cargada = new ImageIcon(imagen);
		final BufferedImage buffer = new BufferedImage(cargada.getIconWidth(), cargada.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = buffer.createGraphics();
		g.drawImage(cargada.getImage(), 0, 0, null);
		g.dispose();
		try {
			final File fichero = File.createTempFile("tcap-", ".png");
			fichero.deleteOnExit();
			ImageIO.write(buffer, "png", fichero);
			// The temporary path becomes the description, which marks the image as new for the
			// forms.
			return new ImageIcon(buffer, fichero.getPath());
		} catch (final IOException e) {
			AplOptionPane.showDialog(getPadre(), e.getLocalizedMessage(), Misc.getComponentBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			// On failure null is returned, and every caller then leaves the image unchanged.
			return null;
		}
	}

	/**
	 * Menú del campo de imagen. Las acciones que cambian la imagen no hacen nada con el campo
	 * deshabilitado.
	 */
	public class ImagePopup extends JPopupMenu {

		private static final long serialVersionUID = 8010950346809339932L;

		private final JMenuItem mniCopiar = getItem("copiar");

		private final JMenuItem mniPegar = getItem("pegar");

		private final JMenuItem mniInsertar = getItem("insertar");

		private final JMenuItem mniMostrar = getItem("mostrar");

		private final JMenuItem mniBorrar = getItem("borrar");

		private final JMenuItem mniRedimensionar = getItem("redimensionar");

		private final JMenuItem mniOriginal = getItem("original");

		private final JMenuItem mniAplanar = getItem("aplanar");

		private final JMenuItem mniAumentar = getItem("aumentarZoom");

		private final JMenuItem mniReducir = getItem("reducirZoom");

		private final JMenuItem mniAjustar = getItem("ajustar");

		ImagePopup() {
			mniCopiar.addActionListener(e -> copy());
			mniPegar.addActionListener(e -> paste());
			mniInsertar.addActionListener(e -> insertImage());
			mniMostrar.addActionListener(e -> showImage());
			mniBorrar.addActionListener(e -> delete());
			mniRedimensionar.addActionListener(e -> resizeImage());
			mniOriginal.addActionListener(e -> originalSize());
			mniAplanar.addActionListener(e -> flattenImage());
			mniAumentar.addActionListener(e -> ampliar(FACTOR_ZOOM));
			mniReducir.addActionListener(e -> ampliar(1 / FACTOR_ZOOM));
			mniAjustar.addActionListener(e -> fitImage(AJUSTAR_TODO));
			add(mniCopiar);
			add(mniPegar);
			add(mniInsertar);
			add(mniMostrar);
			add(mniBorrar);
			add(mniRedimensionar);
			add(mniOriginal);
			add(mniAplanar);
			add(mniAumentar);
			add(mniReducir);
			add(mniAjustar);
		}

		/**
		 * Muestra el menú debajo de un componente, normalmente el botón de la imagen.
		 *
		 * @param invoker Componente.
		 * @param completo {@code true} para ofrecer también redimensionar, tamaño original y aplanar.
		 */
		public void showPopup(final Component invoker, final boolean completo) {
			preparar(completo);
			show(invoker, 0, invoker.getHeight());
		}

		/** Copia la imagen al portapapeles. */
		public void copy() {
			if (imageIcon != null) {
				// The shown image is copied, not the original; this also works on a disabled
				// field.
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImageSelection(imageIcon.getImage()), null);
			}
		}

		/** Pone como imagen nueva la del portapapeles. */
		public void paste() {
			final Clipboard portapapeles = Toolkit.getDefaultToolkit().getSystemClipboard();
			// When the field is disabled or the clipboard has no image, nothing happens.
			if (!isEditable() || !portapapeles.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
				return;
			}
			try {
				final ImageIcon imagen = crearImagen((Image) portapapeles.getData(DataFlavor.imageFlavor));
				if (imagen != null) {
					setImageIcon(imagen, imagen, true);
				}
			} catch (final UnsupportedFlavorException | IOException e) {
				AplOptionPane.showDialog(getPadre(), e.getLocalizedMessage(), Misc.getComponentBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
			}
		}

		/** Pone como imagen nueva la de un fichero elegido por el usuario. */
		public void insertImage() {
			if (!isEditable()) {
				return;
			}
			final JFileChooser dialogo = new JFileChooser();
			dialogo.setDialogTitle(chooseTitle);
			dialogo.setFileFilter(new FileNameExtensionFilter(Misc.getComponentBundle("jfc.image.description"), ImageIO.getReaderFileSuffixes()));
			if (dialogo.showOpenDialog(getPadre()) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			// An ImageIcon loaded from a path keeps that path as its description, which marks it
			// new and lets convertToReadable find the file.
			ImageIcon imagen = new ImageIcon(dialogo.getSelectedFile().getPath());
			// A height of -1 means Java could not read the file, for example a format picked with
			// the all-files filter.
			if (imagen.getIconHeight() == -1) {
				try {
					imagen = convertToReadable(imagen);
				} catch (final ClassCastException e) {
					AplOptionPane.showDialog(getPadre(), e.getMessage(), Misc.getComponentBundle("msg.error"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// An inserted image is both the shown image and the original.
			setImageIcon(imagen, imagen, true);
		}

		/** Muestra la imagen en una ventana aparte. */
		public void showImage() {
			showImageInNewFrame();
		}

		/** Quita la imagen. */
		public void delete() {
			if (isEditable() && imageIcon != null) {
				setImageIcon(null, null, true);
			}
		}

		/** Reduce la imagen al tamaño con que se ve en el campo; la original no cambia. */
		public void resizeImage() {
			// Only a whole-fit image that is shown smaller than its size can be reduced; other
			// cases would not make it smaller.
			if (!isEditable() || imageIcon == null || ajuste != AJUSTAR_TODO || lienzo.getEscala() >= 1) {
				return;
			}
			// Example: a 2000×1000 image at scale 0.3 becomes 600×300. Math.max keeps at least one
			// pixel per side.
			final int ancho = Math.max(1, (int) Math.round(imageIcon.getIconWidth() * lienzo.getEscala()));
			final int alto = Math.max(1, (int) Math.round(imageIcon.getIconHeight() * lienzo.getEscala()));
			final ImageIcon imagen = crearImagen(imageIcon.getImage().getScaledInstance(ancho, alto, Image.SCALE_SMOOTH));
			if (imagen != null) {
				// The original is kept, so originalSize can restore it later.
				setImageIcon(imagen, original, true);
			}
		}

		/** Vuelve a la imagen original. */
		public void originalSize() {
			if (isEditable() && original != null && original != imageIcon) {
				// A new copy is made so that it has a temporary-path description and counts as
				// new. Being another instance, it also notifies the listener.
				final ImageIcon imagen = crearImagen(original.getImage());
				if (imagen != null) {
					setImageIcon(imagen, original, true);
				}
			}
		}

		/** Quita la transparencia de la imagen pintándola sobre fondo blanco. */
		public void flattenImage() {
			if (!isEditable() || imageIcon == null) {
				return;
			}
			// RGB has no alpha channel. White is painted first, so transparent pixels end up
			// white.
			final BufferedImage plana = new BufferedImage(imageIcon.getIconWidth(), imageIcon.getIconHeight(), BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = plana.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, plana.getWidth(), plana.getHeight());
			g.drawImage(imageIcon.getImage(), 0, 0, null);
			g.dispose();
			final ImageIcon imagen = crearImagen(plana);
			if (imagen != null) {
				setImageIcon(imagen, original, true);
			}
		}

		/** Habilita y muestra las opciones según el estado del campo. */
		void preparar(final boolean completo) {
			// completo is true when the menu is opened with the mouse on the image; showPopup lets
			// the caller decide.
			final boolean editable = AplImageField.this.isEnabled();
			final boolean hayImagen = imageIcon != null;
			mniCopiar.setEnabled(hayImagen);
			mniMostrar.setEnabled(hayImagen);
			mniPegar.setEnabled(editable);
			mniInsertar.setEnabled(editable);
			mniBorrar.setEnabled(editable && hayImagen);
			mniRedimensionar.setEnabled(editable && hayImagen);
			mniOriginal.setEnabled(editable && hayImagen && original != null);
			mniAplanar.setEnabled(editable && hayImagen);
			mniRedimensionar.setVisible(completo);
			mniOriginal.setVisible(completo);
			mniAplanar.setVisible(completo);
			// The zoom items replace the bar, so they appear only when the bar is requested and
			// placed in the menu.
			mniAumentar.setVisible(toolBarVisible && toolBarInPopup);
			mniReducir.setVisible(toolBarVisible && toolBarInPopup);
			mniAjustar.setVisible(toolBarVisible && toolBarInPopup);
		}

		private JMenuItem getItem(final String clave) {
			return new JMenuItem(Misc.getComponentBundle(CLAVE + clave));
		}

		private boolean isEditable() {
			return AplImageField.this.isEnabled();
		}
	}

	/** Zona en la que se pinta la imagen con el ajuste o el zoom del campo. */
	private class Lienzo extends JComponent implements Scrollable {

		private static final long serialVersionUID = -6208002436807187460L;

		/**
		 * Preferred side while fitting the whole image, which then just follows the viewport.
		 */
		private static final int LADO = 120;

		/** Escala con la que se pinta la imagen. */
		double getEscala() {
			// An empty or unloaded image is drawn at scale 1, which also avoids dividing by zero.
			if (imageIcon == null || imageIcon.getIconWidth() <= 0 || imageIcon.getIconHeight() <= 0) {
				return 1;
			}
			// Before layout the viewport size is 0, so the fitting modes fall back to 1.
			final Dimension visible = scrImagen.getViewport().getExtentSize();
			if (ajuste == AJUSTAR_ANCHO) {
				// Fitting to width can enlarge: a 300 px view and a 150 px image give 2.
				return visible.width == 0 ? 1 : (double) visible.width / imageIcon.getIconWidth();
			} else if (ajuste == AJUSTAR_TODO) {
				if (visible.width == 0 || visible.height == 0) {
					return 1;
				}
				// Never enlarges: a 400×300 view and an 800×400 image give min(0.5, 0.75) = 0.5.
				return Math.min(1, Math.min((double) visible.width / imageIcon.getIconWidth(), (double) visible.height / imageIcon.getIconHeight()));
			}
			return zoom;
		}

		@Override
		protected void paintComponent(final Graphics g) {
			super.paintComponent(g);
			if (imageIcon == null) {
				return;
			}
			final double escala = getEscala();
			final int ancho = (int) Math.round(imageIcon.getIconWidth() * escala);
			final int alto = (int) Math.round(imageIcon.getIconHeight() * escala);
			// A copy of the graphics keeps the hint from leaking into other painting.
			final Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			// The image is centred. Math.max keeps a larger image anchored at the top left so it
			// can be scrolled.
			g2.drawImage(imageIcon.getImage(), Math.max(0, (getWidth() - ancho) / 2), Math.max(0, (getHeight() - alto) / 2), ancho, alto, this);
			g2.dispose();
		}

		@Override
		public Dimension getPreferredSize() {
			// In whole-fit mode the size follows the viewport, so a fixed square is enough.
			if (imageIcon == null || ajuste == AJUSTAR_TODO) {
				return new Dimension(LADO, LADO);
			}
			final double escala = getEscala();
			return new Dimension((int) Math.round(imageIcon.getIconWidth() * escala), (int) Math.round(imageIcon.getIconHeight() * escala));
		}

		@Override
		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		@Override
		public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
			return 16;
		}

		@Override
		public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction) {
			return orientation == javax.swing.SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
		}

		@Override
		public boolean getScrollableTracksViewportWidth() {
			// Fitting to width tracks the width and scrolls vertically; TAMANO_ORIGINAL scrolls
			// both ways.
			return ajuste != TAMANO_ORIGINAL;
		}

		@Override
		public boolean getScrollableTracksViewportHeight() {
			// Only whole-fit mode tracks the height, so it never scrolls.
			return ajuste == AJUSTAR_TODO;
		}
	}

	/** Contenido del portapapeles con una imagen. */
	private static final class ImageSelection implements Transferable {

		private final Image imagen;

		ImageSelection(final Image imagen) {
			this.imagen = imagen;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(final DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(final DataFlavor flavor) throws UnsupportedFlavorException {
			// Only imageFlavor is offered; any other flavor is refused.
			if (!isDataFlavorSupported(flavor)) {
				throw new UnsupportedFlavorException(flavor);
			}
			return imagen;
		}
	}
}
