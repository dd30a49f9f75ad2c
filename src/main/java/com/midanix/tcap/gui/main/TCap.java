/*
 * Runs the application's main window. It loads stored settings into the shared UserData singleton,
 * builds the Swing form from a designer file, and then steps through the start screens:
 * registration, database creation or connection, and login. Login runs in a background worker that
 * connects to the database, reads the version and license, and then selects a group and enables
 * the menu buttons that the license allows. Menu buttons move a record form's content pane into
 * the central panel. The static Spring context must exist before getBean or the repository lookup
 * is used, and it is built only during a successful login.
 */
package com.midanix.tcap.gui.main;

import com.midanix.base.aspect.AplLogger;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.exception.ProcessException;
import com.midanix.base.persistence.LoginContext;
import com.midanix.base.tool.FileCrypto;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.ProcessAdapter;
import com.midanix.base.type.Permiso;
import com.midanix.components.AplImageField;
import com.midanix.components.AplOptionPane;
import com.midanix.components.form.AbstractAplDialog;
import com.midanix.components.misc.AbstractAplSwingWorker;
import com.midanix.components.misc.AbstractKeyHandler;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.StackWindow;
import com.midanix.tcap.cfg.TCapConfiguration;
import com.midanix.tcap.cfg.TCapContext;
import com.midanix.tcap.cfg.TCapDbcpDatasource;
import com.midanix.tcap.db.MariaDbTools;
import com.midanix.tcap.db.entity.Grupo;
import com.midanix.tcap.db.entity.Usuario;
import com.midanix.tcap.db.repository.UsuarioRepository;
import com.midanix.tcap.db.type.FormatoPlantilla;
import com.midanix.tcap.gui.beans.MiriRaBean;
import com.midanix.tcap.gui.beans.TCapBean;
import com.midanix.tcap.gui.inicio.Autenticacion;
import com.midanix.tcap.gui.inicio.ConectarBD;
import com.midanix.tcap.gui.inicio.Conexion;
import com.midanix.tcap.gui.inicio.CopiaSeguridad;
import com.midanix.tcap.gui.inicio.DobleAutenticacion;
import com.midanix.tcap.gui.inicio.Registro;
import com.midanix.tcap.gui.inicio.SeleccionarGrupo;
import com.midanix.tcap.gui.misc.TCapLookAndFeel;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;
import com.midanix.tcap.gui.pruebas.BorrarPruebas;
import com.midanix.tcap.gui.pruebas.CerrarPruebas;
import com.midanix.tcap.gui.pruebas.CorregirPrueba;
import com.midanix.tcap.gui.pruebas.GenerarHojaRespuestas;
import com.midanix.tcap.gui.pruebas.GenerarPrueba;
import com.midanix.tcap.gui.pruebas.GenerarPruebaMatriz;
import com.midanix.tcap.gui.pruebas.HistorialPruebas;
import com.midanix.tcap.gui.pruebas.ListadoNotas;
import com.midanix.tcap.gui.pruebas.Notas;
import com.midanix.tcap.gui.pruebas.Rectificar;
import com.midanix.tcap.gui.tools.DBUpdate;
import com.midanix.tcap.gui.tools.SeleccionarInicio;
import com.midanix.tcap.gui.tools.SocketValidator;
import com.inet.jortho.FileUserDictionary;
import com.inet.jortho.SpellChecker;
import com.jformdesigner.runtime.FormCreator;
import com.jformdesigner.runtime.FormLoader;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.filechooser.FileSystemView;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;

/**
 * There is a single main frame: the constructor stores it in the static instance field. It acts as
 * the ActionListener for every button created through getButton.
 */
public class TCap extends JFrame implements ActionListener {

	/**
	 * Background worker with no real work, used only to run finished after the queue. With salir
	 * set to true it asks for confirmation and exits. With false it clears the form title and
	 * forgets the current form.
	 */
	private class WaitFor extends AbstractAplSwingWorker<Void, Void> {

		private final boolean salir;

		public WaitFor(final boolean salir) {
			this.salir = salir;
		}
		
		@Override
		public Void construct() throws Exception {
			// Nothing to compute; finished holds all the behaviour.
			return null;
		}
		
		@Override
		public void finished(final Void data) {
			if (salir) {
				// Offers to exit only when no record form is open, or the open one is in CLAVE or
				// CONSULTA state. Any other state leaves the close request without effect, so the
				// form's pending work is not lost.
				if (ficha == null || ficha.getEstado() == AbstractAplDialog.Estado.CLAVE || ficha.getEstado() == AbstractAplDialog.Estado.CONSULTA) {
					if (AplOptionPane.showDialog(TCap.this, Misc.getBundle("TCap.salirAplicacion"), Misc.getBundle("TCap.salir"), 
							JOptionPane.QUESTION_MESSAGE, AplOptionPane.Opcion.YES_NO, JOptionPane.NO_OPTION) == JOptionPane.YES_OPTION) {
						// Saves with salir set to true so that a maximized window stores the
						// maximum window bounds before the process ends.
						guardarConfiguracion(true);
						System.exit(0);					
					}
				}
			}
			else {
				lblTitulo.setText(null);
				ficha = null;
			}			
		}

	}

	/**
	 * Receives progress chunks from DBUpdate.actualizarDerby and shows them on the login panel.
	 * The first chunk sets cambio, so the closing "database updated" message appears only if at
	 * least one update step was reported.
	 */
	class UpdateListener extends ProcessAdapter<String> {
		
		boolean cambio = false;		
		final Autenticacion autenticacion;
		
		public UpdateListener(final Autenticacion autenticacion) {
			this.autenticacion = autenticacion;
		}
		
		@Override
		public void endProcess(final Exception e) {
			if (cambio) {
				autenticacion.setMensaje(Misc.getBundle("TCap.baseDatosActualizada"));
			}
		}
		
		@Override
		public void notifyChunck(final String mensaje) {
			cambio = true;
			autenticacion.setMensaje(Misc.getBundle("TCap.actualizandoVersion", mensaje));
		}
		
	}
	
	public enum Rol {
		
		ADMINISTRADOR,
		COORDINADOR,
		TCAP;
		
		/**
		 * Checks admin before coordinator, so a user flagged as both reports the administrator
		 * label. Everyone else gets the TCAP label.
		 */
		public static String getRol(final Usuario usuario) {
			if (usuario.isAdmin()) {
				return ADMINISTRADOR.getText();
			}
			else if (usuario.isCoordinador()) {
				return COORDINADOR.getText();
			}
			else {
				return TCAP.getText();
			}
		}
		
		/**
		 * The label is read from the bundle under "Rol." plus the constant name, for example
		 * "Rol.COORDINADOR".
		 */
		public String getText() {
			return Misc.getBundle("Rol." + name());
		}
		
	}
	
	/**
	 * Parses the license status text shown in the about area. It decides between the evaluation
	 * and dated forms, and picks an icon and a colour by how many days remain before the license
	 * date.
	 */
	public class EstadoLicencia {

		@Getter
		String fecha;
		@Getter
		String texto;
		@Getter
		String icono;
		@Getter
		String color;
		@Getter
		boolean isEvaluacion;
		
		public EstadoLicencia(final String licencia) {
			// Keeps only the text between the first "(" and the last ")". The license string must
			// contain both, otherwise substring throws.
			texto = licencia.substring(licencia.indexOf("(") + 1, licencia.lastIndexOf(")"));
			Pattern p = Pattern.compile("[0-9]{2}/[0-9]{2}/[0-9]{4}");
			Matcher m = p.matcher(texto);
			// If there is no date in dd/dd/dddd shape, the license counts as an evaluation and
			// gets the red evaluation icon.
			isEvaluacion = !m.find();
			if (isEvaluacion) {
				icono = "acercaDeEvaluacion32";
				color = "#ff0000";
			}
			else {
				fecha = m.group();
				// Whole days until the date: the millisecond difference divided by 86400000,
				// truncated toward zero. A date 45 days ahead gives 45 (green icon, more than 30).
				// A date 10 days ahead gives 10, and a past date gives a negative number; both get
				// orange.
				long dias = (Misc.parseDate(fecha).getTime() - new Date().getTime()) / 86400000L;
				// Keeps the text that precedes the date and drops the date itself.
				texto = p.split(texto)[0];
				icono = dias > 30 ? "acercaDe32" : "acercaDe30Dias32"; 
				color = dias > 30 ? "#00bb2d" : "#ff851b";
			}
		}

	}

	/**
	 * Result of the login worker. OK leads to the second authentication step, MIGRAR to the
	 * migration screen, and ACTUALIZAR to the database update flow.
	 */
	private enum EstadoAutenticacion { OK, MIGRAR, ACTUALIZAR }

	private static final long serialVersionUID = 4586997145540271643L;

	public static final String DICCIONARIOS = "/dictionaries/dictionaries.cnf";
	public static final String ICONO = "/img/icono.png";
	public static final String ICONO_PS = "/img/iconoPS.png";

	/**
	 * Card names for the CardLayout of pnlGeneral: the start screens, the logo screen, and the
	 * open record form.
	 */
	private static final String CARD_INICIO = "cardInicio";
	private static final String CARD_LOGO = "cardLogo";
	private static final String CARD_FICHA = "cardFicha";
	
	/**
	 * Card names for the CardLayout of pnlSubmenu. The PS variant is chosen only when getProyecto
	 * is non-null.
	 */
	private static final String CARD_TEST = "cardTest";
	private static final String CARD_TEST_PS = "cardTestPS";
	
	/**
	 * Used for the raised borders around shown panels, and as the key, focus, border and title
	 * colour in the component theme.
	 */
	protected static final Color COLOR_TITULO = new Color(180, 0, 0);
	private static final Color COLOR_PANEL = new Color(190, 42, 42);

	/**
	 * Filled during login only after MariaDbTools confirms the user, and just before the Spring
	 * context is built.
	 */
	public static String URL;
	public static String USER;
	public static String PASSWORD;
	
	private UsuarioRepository usuarioRepository;

	private JButton btnPropiedades;
	private JButton btnAcercaDe;
	private JButton btnUsuarios;
	private JButton btnGrupos;
	private JButton btnCambiarGrupo;

	private JButton btnCentros;
	private JButton btnAsignaturas;
	private JButton btnAlumnos;
	private JButton btnPreguntas;
	private JButton btnTest;
	private JButton btnExtensiones;

	private JButton btnPrueba;
	private JButton btnPruebaMatriz;
	private JButton btnHojaRespuestas;
	private JButton btnRectificar;
	private JButton btnCorregir;
	private JButton btnNotas;
	private JButton btnListadoNotas;
	private JButton btnHistorial;
	private JButton btnCerrar;
	private JButton btnBorrar;

	private JButton btnHojaEncuesta;
	private JButton btnInterpretarEncuesta;

	private JButton btnHojaFormulario;
	private JButton btnInterpretarFormulario;
	
	private JButton btnGenerarCodigos;

	/**
	 * Null until the first MariaDB login that gets past the user check. getBean and
	 * iniciarRepositorios depend on it.
	 */
	public static GenericApplicationContext ctx;
	public TCapBean bean;
	
	/**
	 * Schema names read once, at the first successful login, and passed to the login panel each
	 * time it is shown.
	 */
	public List<String> esquemas;
	public boolean clave;
	/**
	 * Read by mostrarAutenticacion to choose the selector and the ConectarBD mode. iniciar resets
	 * it to false.
	 */
	public boolean registro;
	public EstadoLicencia estadoLicencia;

	/**
	 * The start-screen object currently in pnlInicio. setFoco dispatches on its type, and
	 * autenticar checks whether it is ConectarBD. Login clears it.
	 */
	protected Object formulario;
	
	protected FormCreator formCreator;

	private static Map<String, Locale> hIdiomas = new HashMap<>();
	private static TCap instance;
	
	/**
	 * The record form on screen, or null when the logo, the submenu or a start screen is shown.
	 * Closing, focus and the key handler all branch on it.
	 */
	private AbstractAplDialog ficha;
	
	private JLabel lblTitulo;
	private JLabel lblTituloInicio;
	private JLabel lblAvisoCopia;

	private JPanel pnlFicha;
	private JPanel pnlGeneral;
	private JPanel pnlInicio;
	private JPanel pnlSubmenu;

	private Autenticacion autenticacion;
	private SeleccionarGrupo seleccionarGrupo;
	private Preguntas preguntas;
	private Alumnos alumnos;
	
	/**
	 * The first password accepted in the session. Later logins only compare against it. The
	 * migration path resets it to null.
	 */
	private String claveCorrecta = null;
	/**
	 * Version from the jar manifest. It is an empty string when no manifest matches, in which case
	 * iniciar substitutes the database version.
	 */
	private String versionJar = null;
	private String versionBD = null;
	private String version = null;
	/**
	 * Filled by SocketValidator during login. iniciar parses element 1 into estadoLicencia.
	 */
	private String[] licencia = null;
	
	/**
	 * The six main buttons. Each is tagged with a TipoLicencia under the client property "", which
	 * habilitarMenu casts, so every slot needs that tag.
	 */
	private final JButton[] botonesMenu = new JButton[6];
	
	protected final KeyHandler keyHandler = new KeyHandler();

	/**
	 * Order matters. Configuration fills bean and UserData before the components are built,
	 * because iniciarComponentes reads the locale and the stored window size. ajustarControles
	 * keeps the main buttons disabled until the license is checked, and autenticar starts the
	 * start-screen sequence.
	 */
	public TCap() {
		super();
		instance = this;
		setIconImage(new ImageIcon(getClass().getResource(getProyecto() == null ? ICONO : ICONO_PS)).getImage());
		cargarConfiguracion();
		TCapLookAndFeel.setLookAndFeel();
		iniciarComponentes();
		ajustarControles();
		autenticar(true);
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		// Settings, about, users, groups and change-group open their own windows without closing
		// the current form. Every other button first asks the current form to close.
		Component componente = (Component) e.getSource();
		if (componente == btnPropiedades) {
			getBean("propiedades", Propiedades.class, this, bean).setVisible(true);
			if (ficha != null) {
				ficha.setFoco();
				if (ficha instanceof Preguntas) {
					((Preguntas) ficha).buscarPregunta();
				}
			}
		}
		else if (componente == btnAcercaDe) {
			new AcercaDe(this);
			if (ficha != null) {
				ficha.setFoco();
			}
		}
		else if (componente == btnUsuarios) {
			btnUsuariosActionPerformed();
		}
		else if (componente == btnGrupos) {
			btnGruposActionPerformed();
		}
		else if (componente == btnCambiarGrupo) {
			btnCambiarGrupoActionPerformed();
		}
		else {
			if (ficha != null) {
				// ficha is read again after salir. If a form remains in CLAVE or CONSULTA state,
				// its state is forced to CLAVE and salir runs a second time.
				ficha.salir();
				if (ficha != null && (ficha.getEstado() == AbstractAplDialog.Estado.CLAVE || ficha.getEstado() == AbstractAplDialog.Estado.CONSULTA)) {
					ficha.setEstado(AbstractAplDialog.Estado.CLAVE);
					ficha.salir();
				}
			}			
			// Buttons whose parent panel carries the "submenu" flag keep the submenu visible, and
			// btnTest opens it; any other button hides it.
			Boolean submenu = (Boolean) ((JPanel) componente.getParent()).getClientProperty("submenu");
			pnlSubmenu.setVisible(componente == btnTest || Misc.equals(submenu, true));
			if (componente == btnCentros) {
				mostrarFicha(getBean("centros", Centros.class, this));
			}
			else if (componente == btnAsignaturas) {
				mostrarFicha(getBean("asignaturas", Asignaturas.class, this));
			}
			else if (componente == btnAlumnos) {
				alumnos = getBean("alumnos", Alumnos.class, this);
				mostrarFicha(alumnos);
			}
			else if (componente == btnPreguntas) {
				preguntas = getBean("preguntas", Preguntas.class, this);
				mostrarFicha(preguntas);
			}
			else if (componente == btnTest) {
				// Clears the form area and shows the test submenu card. With getProyecto returning
				// null as written, that card is CARD_TEST.
				pnlFicha.removeAll();
				ficha = null;
				((CardLayout) pnlSubmenu.getLayout()).show(pnlSubmenu, getProyecto() == null ? CARD_TEST : CARD_TEST_PS);
				setFoco();
			}
			else if (componente == btnExtensiones) {
				pnlFicha.removeAll();
				ficha = null;
			}
			else if (componente == btnPrueba) {
				mostrarFicha(getBean("generarPrueba", GenerarPrueba.class, this));
			}
			else if (componente == btnPruebaMatriz) {
				mostrarFicha(getBean("generarPruebaMatriz", GenerarPruebaMatriz.class, this));
			}
			else if (componente == btnHojaRespuestas) {
				mostrarFicha(getBean("generarHojaRespuestas", GenerarHojaRespuestas.class, this));
			}
			else if (componente == btnRectificar) {
				mostrarFicha(getBean("rectificar", Rectificar.class, this));
			}
			else if (componente == btnCorregir) {
				mostrarFicha(getBean("corregirPrueba", CorregirPrueba.class, this));
			}
			else if (componente == btnNotas) {
				mostrarFicha(getBean("notas", Notas.class, this, TCapMisc.TipoProceso.TEST));
			}
			else if (componente == btnListadoNotas) {
				mostrarFicha(getBean("listadoNotas", ListadoNotas.class, this));
			}
			else if (componente == btnHistorial) {
				mostrarFicha(getBean("historialPruebas", HistorialPruebas.class, this));
			}
			else if (componente == btnCerrar) {
				mostrarFicha(getBean("cerrarPruebas", CerrarPruebas.class, this, TCapMisc.TipoProceso.TEST));
			}
			else if (componente == btnBorrar) {
				// The only action opened with check set to true, so in evaluation mode it shows
				// the evaluation message instead of the form.
				mostrarFicha(getBean("borrarPruebas", BorrarPruebas.class, this), true);
			}
		}
	}
	
	/**
	 * Picks the first start screen. With registro set and no stored email it shows registration.
	 * In TCap mode without a schema it shows ConectarBD, but a second call while ConectarBD is
	 * already shown saves and exits. In TCap mode with a schema it shows Conexion, and otherwise
	 * the login or selector flow.
	 */
	public void autenticar(final boolean registro) {
		if (registro && UserData.getInstance().getCorreo() == null) {
			mostrarInicio(new Registro(), Misc.getBundle("Registro.title"));
		}
		else if (UserData.getInstance().isTCap()) {
			if (!UserData.getInstance().isEsquema()) {
				if (formulario instanceof ConectarBD) { 
					guardarConfiguracion(true);
					System.exit(0);
				}
				else {
					mostrarInicio(new ConectarBD(UserData.getInstance().getCorreo(), registro), Misc.getBundle("ConectarBD.title.crear"));									
				}
			}
			else {
				mostrarInicio(new Conexion(), Misc.getBundle("Conexion.title"));
			}			
		}
		else  {
			mostrarAutenticacion();
		}		
	}
	
	/**
	 * Lets other components forward key presses to the frame's shortcut handling.
	 */
	public void fireKeyHandler(final KeyEvent e) {
		keyHandler.keyPressed(e);
	}

	public Alumnos getAlumnos() {
		return alumnos;
	}
	
	/**
	 * Registers the class on the shared context when no bean by that name is known, then fetches
	 * by type. When arguments are given, they are passed to the bean's constructor through
	 * Spring's getBean(Class, Object...).
	 */
	public static <T> T getBean(final String obj, final Class<T> clazz, final Object...args) {
		if (!ctx.containsBean(obj)) {
			ctx.registerBean(clazz);
		}
		if (args.length > 0) {
			return ctx.getBean(clazz, args);
		}
		else {
			return ctx.getBean(clazz);			
		}
	}
	
	/**
	 * Built lazily and cached in a static map. Each key is the language's own name with its first
	 * letter capitalized, mapped to its Locale; only languages listed by TCapMisc.getIdiomas are
	 * included. For example, "es" becomes "Español".
	 */
	public static Map<String, Locale> getIdiomas() {
		if (hIdiomas.isEmpty()) {
			for (String idioma : Locale.getISOLanguages()) {
				if (TCapMisc.getIdiomas().contains(idioma)) {
					Locale region = Locale.of(idioma);
					String aux = Misc.firstToUpper(region.getDisplayLanguage(region));
					hIdiomas.put(aux, region);
				}
			}
		}
		return hIdiomas;
	}

	public static TCap getInstance() {
		return instance;
	}

	public String[] getLicencia() {
		return licencia;
	}

	public Component getPanel() {
		return pnlGeneral;
	}
	public Preguntas getPreguntas() {
		return preguntas;
	}

	/**
	 * Returns null here, so every getProyecto() == null branch selects the non-PS resources, cards
	 * and folders.
	 */
	public String getProyecto() {
		return null;
	}

	/**
	 * Saves nothing outside TCap mode, or when the home folder neither exists nor can be created.
	 * Otherwise it copies window size, session values and the database location into bean and
	 * writes the config file.
	 */
	public void guardarConfiguracion(final boolean salir) {
		if (!UserData.getInstance().isTCap() || !(new File(Misc.getHomeDir()).exists() || new File(Misc.getHomeDir()).mkdirs())) {
			return;
		}
		else {
			// When quitting while maximized, the stored size becomes the maximum window bounds.
			if (salir && getExtendedState() == MAXIMIZED_BOTH) {
				Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				setSize((int) rec.getWidth(), (int) rec.getHeight());
			}
			bean.setAnchoPantalla(getSize().width);
			bean.setAltoPantalla(getSize().height);
			
			bean.setEsquema(UserData.getInstance().isEsquema());
			
			bean.setEmail(UserData.getInstance().getCorreo());
			bean.setPreguntarIdioma(UserData.getInstance().isPreguntarIdioma());
			bean.setIdGrupo(UserData.getInstance().getGrupo() == null ? null : UserData.getInstance().getGrupo().getId());

			bean.setDiasAviso(UserData.getInstance().getDiasAviso());
			
			// On localhost it keeps the stored text up to its last ":" and appends the current
			// port and schema; for example "equipo:1111/x" becomes "equipo:" + port + "/" +
			// schema. The stored value must contain ":", otherwise substring throws.
			if (TCapMisc.isLocalHost() && bean.getBaseDatos() != null) {
				String baseDatos = bean.getBaseDatos();
				String equipo = baseDatos.substring(0, baseDatos.lastIndexOf(":"));
				bean.setBaseDatos(equipo + ":" + TCapMisc.getPuerto() + "/" + TCapMisc.getEsquema());
			}
			else {
				bean.setBaseDatos(UserData.getInstance().getBaseDatos());				
			}
			
			// A missing working folder defaults to the user's home directory.
			if (bean.getDirectorio() == null) {
				bean.setDirectorio(FileSystemView.getFileSystemView().getHomeDirectory().getPath());
			}

			Misc.saveBean(Misc.getConfigFilename(), bean);			
		}
	}

	/**
	 * Stamps the current time for the current schema, creating the map on first use, and saves at
	 * once. comprobarCopia later measures its age.
	 */
	public void guardarFechaCopia() {
		Map<String, Date> fechasCopia = bean.getFechaCopia();
		if (fechasCopia == null) {
			fechasCopia = new HashMap<>();
		}
		fechasCopia.put(MariaDbTools.getSchema(), new Date());
		bean.setFechaCopia(fechasCopia);
		Misc.saveBean(Misc.getConfigFilename(), bean);
	}
	
	/**
	 * Stores the base language and stops asking for it on later starts.
	 */
	public void guardarIdiomaBase() {
		bean.setIdiomaBase(UserData.getInstance().getIdiomaBase());
		bean.setPreguntarIdioma(false);
		Misc.saveBean(Misc.getConfigFilename(), bean);
	}

	/**
	 * Settings and about are always enabled. Each main button follows the isValido result of its
	 * license tag.
	 */
	public void habilitarMenu() {
		btnPropiedades.setEnabled(true);
		btnAcercaDe.setEnabled(true);
		for (JButton btn : botonesMenu) {
			btn.setEnabled(((TCapMisc.TipoLicencia) btn.getClientProperty("")).isValido());
		}
	}

	/**
	 * Runs after the login steps. It needs licencia with at least two elements, records the
	 * version in UserData and the config file, and then moves on to group selection.
	 */
	public void iniciar() {
		if (versionJar.isEmpty()) {
			versionJar = versionBD;
		}
		setTitulo();
		estadoLicencia = new EstadoLicencia(getLicencia()[1]);
		MiscComponent.setButtonIcon(btnAcercaDe, estadoLicencia.getIcono());
		version = versionJar;
		registro = false;
		UserData.getInstance().setVersion(version);
		guardarConfiguracion(false);
		seleccionarGrupo();
	}

	/**
	 * Forms that open as their own dialog instead of being embedded when the screen is 768 pixels
	 * tall or less.
	 */
	public boolean isFormularioModal(final AbstractAplDialog ficha) {
		if (ficha instanceof Preguntas || ficha instanceof Rectificar) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Installs StackWindow as the default handler for uncaught exceptions on the event thread
	 * before building the frame, so failures during construction are shown in it.
	 */
	public static void main(final String args[]) {
		SwingUtilities.invokeLater(() -> {
			Thread.UncaughtExceptionHandler handler = new StackWindow(Misc.getComponentBundle("StackWindow.title"), 500, 350);
			Thread.setDefaultUncaughtExceptionHandler(handler);
			new TCap();
		});
	}

	public void mensajeEvaluacion() {
		AplOptionPane.showDialog(this, Misc.getBundle("TCap.evaluacion"), Misc.getBundle("msg.informacion"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Outside TCap mode, or while registering, a selector runs first. No choice exits. CREAR marks
	 * a schema as needed and shows ConectarBD. CONECTAR switches to TCap mode and continues to the
	 * login panel.
	 */
	public void mostrarAutenticacion() {
		String mirira = "MiriRa" + (getProyecto() == null ? "" : "PS");
		if (!UserData.getInstance().isTCap() || registro) {
			limpiarInicio();
			SeleccionarInicio.TipoInicio tipoInicio = new SeleccionarInicio(registro ? null : mirira).getTipoInicio();
			if (tipoInicio == null) {
				System.exit(0);
			}
			else if (tipoInicio == SeleccionarInicio.TipoInicio.CREAR) {
				UserData.getInstance().setEsquema(true);
				mostrarInicio(new ConectarBD(UserData.getInstance().getCorreo(), !registro), Misc.getBundle("ConectarBD.title.crear"));
				return;
			}
			else if (tipoInicio == SeleccionarInicio.TipoInicio.CONECTAR) {
				UserData.getInstance().setTCap(true);		
			}
		}
		if (autenticacion == null) {
			// The login panel is created once and reused for later calls.
			autenticacion = new Autenticacion(this);
		}
		if (UserData.getInstance().isTCap()) {
			autenticacion.mostrarDatos(esquemas);
		}
		// The title depends on the mode: the authentication label in TCap mode, otherwise the
		// connection label naming "MiriRa", or "MiriRaPS" when getProyecto is non-null.
		mostrarInicio(autenticacion, 
				UserData.getInstance().isTCap() ? Misc.getBundle("TCap.lblTituloInicio.autenticacion") : 
					Misc.getBundle("TCap.lblTituloInicio.conexion", mirira));
		autenticacion.ajustarControles(false);
	}

	public void mostrarAyuda(final String clase, final String titulo) {}

	public void mostrarFicha(final AbstractAplDialog ficha) {
		mostrarFicha(ficha, false);
	}

	/**
	 * Evaluation mode blocks forms opened with check set to true. On short screens, Preguntas and
	 * Rectificar open as dialogs. Everything else has its content pane moved into pnlFicha and is
	 * never shown as a window.
	 */
	public void mostrarFicha(final AbstractAplDialog ficha, final boolean check) {
		if (check && UserData.getInstance().isModoEvaluacion()) {
			mensajeEvaluacion();
			return;
		}
		if (Toolkit.getDefaultToolkit().getScreenSize().getHeight() <= 768 && isFormularioModal(ficha)) {
			this.ficha = ficha;
			ficha.setPermiso(Permiso.CONTROL_TOTAL);
			if (ficha instanceof Preguntas) {
				((Preguntas) ficha).buscarPregunta();
			}
			ficha.setVisible(true);
		}
		else {
			// removeAll also removes lblTitulo, which is why the title label is added back further
			// down.
			pnlFicha.removeAll();
			this.ficha = ficha;

			((CardLayout) pnlGeneral.getLayout()).show(pnlGeneral, CARD_FICHA);
			lblAvisoCopia.setVisible(false);

			// Takes over the dialog's content pane and places it in the main frame under a raised
			// border.
			JPanel panel = (JPanel) ficha.getContentPane();
			panel.setBorder(new BevelBorder(BevelBorder.RAISED, COLOR_PANEL, COLOR_PANEL, COLOR_TITULO, COLOR_TITULO));
			pnlFicha.add(panel, "cell 0 2,alignx center,growx 0");

			// Packs and grants full permission before focus is set and the form's focus order is
			// taken over by the frame.
			ficha.pack();
			ficha.setPermiso(Permiso.CONTROL_TOTAL);

			setFocusTraversalPolicy(ficha.getFocusTraversalPolicy());
			ficha.setFoco();

			lblTitulo.setText(ficha.getTitulo());
			pnlFicha.add(lblTitulo, "cell 0 1,alignx center,growx 0");
			pnlFicha.updateUI();

			// Starts the initial search for the forms that have one.
			if (ficha instanceof Alumnos) {
				((Alumnos) ficha).buscarAlumno();
			}
			else if (ficha instanceof Preguntas) {
				((Preguntas) ficha).buscarPregunta();
			}
		}
	}

	/**
	 * Panels are used directly. For dialogs, the first component of the content pane is used. The
	 * object is stored as formulario before the area is cleared, so setFoco can reach it.
	 */
	public void mostrarInicio(final Object formulario, final String titulo) {
		JPanel panel = formulario instanceof JPanel ? (JPanel) formulario : 
			(JPanel) ((AbstractAplDialog) formulario).getContentPane().getComponent(0);		

		this.formulario = formulario;
		// limpiarInicio removes only JPanel children, so the title label stays in place.
		limpiarInicio();

		lblTituloInicio.setText(titulo);
		panel.setBorder(new BevelBorder(BevelBorder.RAISED, COLOR_PANEL, COLOR_PANEL, COLOR_TITULO, COLOR_TITULO));

		pnlInicio.add(panel, "cell 0 4");
		setFocusTraversalPolicy(formulario instanceof JPanel ? panel.getFocusTraversalPolicy() : 
			((AbstractAplDialog) formulario).getFocusTraversalPolicy());
		setFoco();
		pnlInicio.updateUI();
	}

	/**
	 * Returns to the logo card and drops the current form. mostrarFicha hides the backup warning,
	 * and this restores it from the client property that comprobarCopia sets.
	 */
	public void panelLogo() {
		((CardLayout) pnlGeneral.getLayout()).show(pnlGeneral, CARD_LOGO);
		lblAvisoCopia.setVisible(lblAvisoCopia.getClientProperty("") != null);
		ficha = null;
		setFoco();
	}

	public void setClaveCorrecta(final String claveCorrecta) {
		this.claveCorrecta = claveCorrecta;
	}

	/**
	 * Needs a selected group and the user repository. Non-admins have their coordinator flag
	 * recomputed for that group. The users and groups buttons appear only for admins or
	 * coordinators on a host other than localhost.
	 */
	public void setGrupo() {
		Usuario usuario = UserData.getInstance().getUsuario();
		if (!usuario.isAdmin()) {
			usuario.setCoordinador(usuarioRepository.isCoordinador(usuario.getId(), UserData.getInstance().getGrupo().getId()));
			UserData.getInstance().setUsuario(usuario);
		}
		autenticacion.valido(bean);
		btnUsuarios.setVisible(UserData.getInstance().isAdminOrCoordinador() && !TCapMisc.isLocalHost());
		btnGrupos.setVisible(UserData.getInstance().isAdminOrCoordinador() && !TCapMisc.isLocalHost());
	}

	public void setLicenciaNull() {
		licencia = null;
	}

	/**
	 * Runs the login in a background worker. It checks the password, connects, checks database
	 * updates and loads the user, then reads the version and the license. finished routes the
	 * result to the next screen.
	 */
	public void validar(final String correo, final String password) {
		final boolean isTCap = UserData.getInstance().isTCap();
		AbstractAplSwingWorker<EstadoAutenticacion, Integer> worker = 
				new AbstractAplSwingWorker<EstadoAutenticacion, Integer>("TCap.validar") {
			
			@Override
			protected EstadoAutenticacion construct() throws Exception {
				String usuario = null;
				
				synchronized (this) {
					// Lower-cases with the English locale so the stored email does not depend on
					// the machine's default locale rules.
					UserData.getInstance().setCorreo(correo.toLowerCase(Locale.ENGLISH));
					versionJar = getVersionJar();

					// First login in the session. In TCap mode the database user is the part of
					// the email before "@", and host, port and schema come from the login panel.
					if (claveCorrecta == null) {
						if (isTCap) {
							usuario = UserData.getInstance().getCorreo().split("@")[0];

							MariaDbTools.setHost(autenticacion.getEquipo());
							MariaDbTools.setPort(autenticacion.getPuerto());
							MariaDbTools.setSchema(autenticacion.getEsquema());
							MariaDbTools.username = usuario;
							MariaDbTools.password = password;

							// The static credentials, the Spring context and the repositories are
							// set up only when the user exists in the database.
							if (new MariaDbTools().isUserInDb()) {
								if (esquemas == null) {
									esquemas = new MariaDbTools().getSchemas();
								}

								URL = autenticacion.getUrl();
								USER = usuario;
								PASSWORD = password;

								ctx = new AnnotationConfigApplicationContext(TCapConfiguration.class);
								iniciarRepositorios();
							}
						}
						else {
							// In the other mode the password goes to the data source, and
							// TCapContext.login reports failure as an SQLException. A chained
							// error code of 20000 adds the "| 27" marker that exceptionManagement
							// splits off.
							TCapDbcpDatasource.setClave(password);
							SQLException error = TCapContext.login(password);
							if (error != null) {
								throw new ProcessException(Misc.getBundle("SocketValidator.validator") + 
											(error.getNextException().getErrorCode() == 20000 ? "| 27" : ""));
							}
						}
						claveCorrecta = password;
					}
					else if (!claveCorrecta.equals(password)) {
						throw new ProcessException(Misc.getBundle("SocketValidator.validator") + "| 27");
					}

					Connection connection = getConnection();
					if (isTCap) {
						// Before the first successful login, a pending MariaDB update shows a
						// warning, sets the update flag and stops here with ACTUALIZAR.
						if (!autenticacion.isValidado() && DBUpdate.actualizarMaria()) {
							ask(new AplOptionPane(autenticacion, getMensajeActualizar(), Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE));
							UserData.getInstance().setActualizarDb(true);
							return EstadoAutenticacion.ACTUALIZAR;
						}

						cargarUsuario(usuario);
						versionBD = getVersionBD(connection);
					}
					else {
						// Outside TCap mode the embedded database is updated, with progress
						// reported to the login panel, and the resulting version is kept.
						versionBD = DBUpdate.actualizarDerby(new UpdateListener(autenticacion), getProyecto() != null);
					}

					// Both modes check the license with the connection, the email and the jar
					// version.
					licencia = new SocketValidator().getLicense(connection, UserData.getInstance().getCorreo(), versionJar, getProyecto() != null);

					TCap.getInstance().autenticacion.setValidado(true);

					formulario = null;

					// Migration clears the remembered password, so the next login after migrating
					// performs the full check again.
					if (!isTCap) {
						claveCorrecta = null;

						return EstadoAutenticacion.MIGRAR;
					}

					return EstadoAutenticacion.OK;
				}
			}
			
			// Reuses the connection MariaDbTools already holds, and connects only when it has
			// none. The other mode takes the connection from LoginContext.
			private Connection getConnection() throws SQLException {
				if (isTCap) {
					MariaDbTools mariaDbTools = new MariaDbTools();
					Connection connection = mariaDbTools.getConnection();
					if (connection != null) {
						return connection;
					}
					else {
						mariaDbTools.connect();
						return mariaDbTools.getConnection();
					}
				}
				else {
					return LoginContext.getConnection();
				}
			}

			@Override
			protected void exceptionManagement(final Exception e) {
				String msg = e.getLocalizedMessage();
				String codigoError = null;

				if (e.getCause() instanceof ExceptionInInitializerError) {
					Throwable realException = ((ExceptionInInitializerError) e.getCause()).getException();
					String type = realException instanceof BeanDefinitionParsingException ? "TCap.errorValidar" : 
						realException instanceof BeanCreationException ? "TCap.errorConfigurar" : null;
					if (type != null) {
						// Uses the deepest available cause message, one or two levels below the
						// initializer failure.
						if (realException.getCause().getCause() == null) {
							msg = Misc.getBundle(type, realException.getCause().getLocalizedMessage());
						}
						else {
							msg = Misc.getBundle(type, realException.getCause().getCause().getLocalizedMessage());
						}
					}
				}
				else if (e.getCause() instanceof SQLInvalidAuthorizationSpecException) {
					// Keeps the quoted part of the driver message, from the first apostrophe to
					// the last inclusive; for example "denied for user 'u'@'h'" yields "'u'@'h'".
					msg = Misc.getBundle("msg.accesoDenegado", msg.substring(msg.indexOf("'"), msg.lastIndexOf("'") + 1));
				}
				else if (e.getCause() instanceof SQLNonTransientConnectionException) {
					msg = Misc.getBundle("TCap.errorUrl", autenticacion.getEquipo(), autenticacion.getPuerto());
				}
				else if (e instanceof InfrastructureException) {
					msg = e.getLocalizedMessage();					
				}
				else if (e.getCause() instanceof SQLSyntaxErrorException && ((SQLSyntaxErrorException) e.getCause()).getSQLState().equals("42000")) {
					msg = Misc.getBundle("TCap.errorEsquema", autenticacion.getEsquema());
				}
				else if (e.getCause() instanceof SQLException) {
					// Prefers the chained SQL exception's message when there is one.
					if (((SQLException) e.getCause()).getNextException() == null) {
						msg = ((SQLException) e.getCause()).getMessage();
					}
					else {
						msg = ((SQLException) e.getCause()).getNextException().getMessage();
					}
				}
				else if (e instanceof ProcessException) {
					// Splits the message at "|". For "msg| 27", the parts are "msg" and " 27".
					// That part has no ":", so indexOf returns -1 and substring(1) gives "27". The
					// code is used only outside TCap mode.
					String[] partes = msg.split("\\|");
					msg = partes[0];
					codigoError = !isTCap && partes.length > 1 ? partes[1].substring(partes[1].indexOf(":") + 2) : null;
				}
				// With an error code, the dialog title includes it and the jar version, or
				// "Desarrollo" when the version is empty.
				JOptionPane.showMessageDialog(autenticacion, msg, 
						codigoError == null ? Misc.getBundle("msg.aviso") : Misc.getBundle("TCap.msg.error", codigoError, 
								versionJar.isEmpty() ? "Desarrollo" : versionJar), JOptionPane.WARNING_MESSAGE);
				AplLogger.LOG.error(e.getLocalizedMessage(), e);
				// Re-enables the login controls so the user can try again.
				autenticacion.ajustarControles(false);
			}

			@Override
			protected void finished(final EstadoAutenticacion data) {
				// A null result means the worker failed, so focus simply returns to the login
				// panel.
				if (data == null) {
					autenticacion.setFoco();
				}
				else if (data == EstadoAutenticacion.MIGRAR) {
					// Passes the accepted password on to the migration screen.
					mostrarInicio(new ConectarBD(UserData.getInstance().getCorreo(), password), Misc.getBundle("ConectarBD.title.migrar"));
				}
				else if (data == EstadoAutenticacion.ACTUALIZAR) {
					autenticacion.btnConectarBDActionPerformed();
				}
				else {
					new DobleAutenticacion(autenticacion);
				}
			}
			
		};
		worker.queue(this);
	}

	/**
	 * Disables the six main buttons until habilitarMenu runs after login.
	 */
	protected void ajustarControles() {
		for (Component btn : botonesMenu) {
			btn.setEnabled(false);
		}
	}

	/**
	 * Works out whole days since the last backup of the current schema and shows the warning when
	 * that exceeds diasAviso; zero disables the warning. With diasAviso at 30, a backup 31 days
	 * old warns, but one exactly 30 days old does not. A schema with no recorded backup leaves the
	 * label untouched.
	 */
	protected void comprobarCopia() {
		Map<String, Date> fechasCopia = bean.getFechaCopia();
		if (fechasCopia == null || fechasCopia.get(MariaDbTools.getSchema()) == null) {
			return;
		}
		Date fecha = fechasCopia.get(MariaDbTools.getSchema());
		long dias = (new Date().getTime() - fecha.getTime()) / 86400000L;
		if (dias > UserData.getInstance().getDiasAviso() && UserData.getInstance().getDiasAviso() != 0) {
			lblAvisoCopia.setText(Misc.getBundle("TCap.lblAvisoCopia.text", Misc.formatDate(fecha)));
			// The flag under the empty key is what panelLogo consults to restore the label.
			lblAvisoCopia.putClientProperty("", true);
			lblAvisoCopia.setVisible(true);
		}
		else {
			lblAvisoCopia.setText(null);
			lblAvisoCopia.putClientProperty("", false);
			lblAvisoCopia.setVisible(false);
		}
	}

	/**
	 * Returns null here; the value is passed to TCapMisc.configure.
	 */
	protected String getBundle() {
		return null;
	}

	protected JButton getButton(final String btn, final String icono) {
		return getButton(btn, icono, null);
	}
	
	/**
	 * Every button gets the hand cursor, the shortcut key handler, this frame as action listener,
	 * and its icon. The license tag goes under the same empty key that habilitarMenu reads.
	 */
	protected JButton getButton(final String btn, final String icono, final TCapMisc.TipoLicencia tipoLicencia) {
		JButton button = formCreator.getButton(btn);
		button.setCursor(new Cursor(Cursor.HAND_CURSOR));
		button.addKeyListener(keyHandler);
		button.addActionListener(this);
		MiscComponent.setButtonIcon(button, icono);
		if (tipoLicencia != null) {
			button.putClientProperty("", tipoLicencia);
		}
		return button;
	}
	
	/**
	 * Builds the window from the designer file and looks components up by name. Any failure is
	 * shown and logged, and the components after the failing step stay unassigned.
	 */
	protected void iniciarComponentes() {
		try {
			formCreator = new FormCreator(FormLoader.load("jfd/TCap.jfd"));

			JPanel pnlTCap = (JPanel) formCreator.createPanel();
			
			pnlSubmenu = formCreator.getPanel("pnlSubmenu");
			pnlSubmenu.setVisible(false);

			pnlGeneral = formCreator.getPanel("pnlGeneral");
			
			pnlInicio = formCreator.getPanel("pnlInicio");
			pnlFicha = formCreator.getPanel("pnlFicha");

			lblTituloInicio = formCreator.getLabel("lblTituloInicio");
			lblTituloInicio.setText(null);
			lblTitulo = formCreator.getLabel("lblTitulo");
			
			lblAvisoCopia = formCreator.getLabel("lblAvisoCopia");
			lblAvisoCopia.setVisible(false);
			
			// The logo depends on the locale; for locale "es" the resource is "/img/TCap_es.png".
			ImageIcon img = new ImageIcon(getClass().getResource("/img/" + (getProyecto() == null ? "TCap_" + 
					UserData.getInstance().getLocale() + ".png" : "TCapPS_" + UserData.getInstance().getLocale() + ".png")));
			formCreator.getLabel("lblLogoInicio").setIcon(img);
			formCreator.getLabel("lblLogo").setIcon(img);
			
			btnPropiedades = getButton("btnPropiedades", "propiedades32");
			btnPropiedades.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnPropiedades.mnemonic")));
			MiscComponent.setToolTip(btnPropiedades, Misc.getBundle("TCap.btnPropiedades.toolTipText", Misc.getBundle("TCap.btnPropiedades.mnemonic")));
			btnPropiedades.setEnabled(false);
			
			btnAcercaDe = getButton("btnAcercaDe", "acercaDe32");
			btnAcercaDe.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnAcercaDe.mnemonic")));
			MiscComponent.setToolTip(btnAcercaDe, Misc.getBundle("TCap.btnAcercaDe.toolTipText", Misc.getBundle("TCap.btnAcercaDe.mnemonic")));
			btnAcercaDe.setEnabled(false);
						
			btnUsuarios = getButton("btnUsuarios", "usuarios32");
			btnUsuarios.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnUsuarios.mnemonic")));
			MiscComponent.setToolTip(btnUsuarios, Misc.getBundle("TCap.btnUsuarios.toolTipText", Misc.getBundle("TCap.btnUsuarios.mnemonic")));
			btnUsuarios.setVisible(false);

			btnGrupos = getButton("btnGrupos", "grupos32");
			btnGrupos.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnGrupos.mnemonic")));
			MiscComponent.setToolTip(btnGrupos, Misc.getBundle("TCap.btnGrupos.toolTipText", Misc.getBundle("TCap.btnGrupos.mnemonic")));
			btnGrupos.setVisible(false);

			btnCambiarGrupo = getButton("btnCambiarGrupo", "cambiarGrupo32");
			btnCambiarGrupo.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnCambiarGrupo.mnemonic")));
			MiscComponent.setToolTip(btnCambiarGrupo, Misc.getBundle("TCap.btnCambiarGrupo.toolTipText", Misc.getBundle("TCap.btnCambiarGrupo.mnemonic")));
			btnCambiarGrupo.setVisible(false);

			btnCentros = getButton("btnCentros", getProyecto() == null ? "centros32" : "organismos32", TCapMisc.TipoLicencia.BASE);
			btnCentros.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnCentros.mnemonic")));
			MiscComponent.setToolTip(btnCentros, Misc.getBundle("TCap.btnCentros.toolTipText", Misc.getBundle("TCap.btnCentros.mnemonic")));
			botonesMenu[0] = btnCentros;

			btnAsignaturas = getButton("btnAsignaturas", "asignaturas32", TCapMisc.TipoLicencia.BASE);
			btnAsignaturas.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnAsignaturas.mnemonic")));
			MiscComponent.setToolTip(btnAsignaturas, Misc.getBundle("TCap.btnAsignaturas.toolTipText", Misc.getBundle("TCap.btnAsignaturas.mnemonic")));
			botonesMenu[1] = btnAsignaturas;

			btnAlumnos = getButton("btnAlumnos", getProyecto() == null ? "alumnos32" : "participantes32", TCapMisc.TipoLicencia.BASE);
			btnAlumnos.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnAlumnos.mnemonic")));
			MiscComponent.setToolTip(btnAlumnos, Misc.getBundle("TCap.btnAlumnos.toolTipText", Misc.getBundle("TCap.btnAlumnos.mnemonic")));
			botonesMenu[2] = btnAlumnos;

			btnPreguntas = getButton("btnPreguntas", "preguntas32", TCapMisc.TipoLicencia.BASE);
			btnPreguntas.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnPreguntas.mnemonic")));
			MiscComponent.setToolTip(btnPreguntas, Misc.getBundle("TCap.btnPreguntas.toolTipText", Misc.getBundle("TCap.btnPreguntas.mnemonic")));
			botonesMenu[3] = btnPreguntas;

			btnTest = getButton("btnTest", "prueba32", TCapMisc.TipoLicencia.BASE);
			btnTest.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnTest.mnemonic")));
			MiscComponent.setToolTip(btnTest, Misc.getBundle("TCap.btnTest.toolTipText", Misc.getBundle("TCap.btnTest.mnemonic")));
			botonesMenu[4] = btnTest;

			btnExtensiones = getButton("btnExtensiones", null, TCapMisc.TipoLicencia.BASE);
			btnExtensiones.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnExtensiones.mnemonic")));
			MiscComponent.setToolTip(btnExtensiones, Misc.getBundle("TCap.btnExtensiones.toolTipText", Misc.getBundle("TCap.btnExtensiones.mnemonic")));
			botonesMenu[5] = btnExtensiones;
			// Part of the license-driven menu, but hidden, so enabling it has no visible effect.
			btnExtensiones.setVisible(false);

			// The parent panels of btnPrueba and btnHojaEncuesta get the "submenu" flag, which
			// actionPerformed reads to keep the submenu open.
			btnPrueba = getButton("btnPrueba", "prueba32");
			btnPrueba.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnPrueba.mnemonic")));
			MiscComponent.setToolTip(btnPrueba, Misc.getBundle("TCap.btnPrueba.toolTipText", Misc.getBundle("TCap.btnPrueba.mnemonic")));
			((JPanel) btnPrueba.getParent()).putClientProperty("submenu", true);

			btnPruebaMatriz = getButton("btnPruebaMatriz", "matriz32");
			btnPruebaMatriz.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnPruebaMatriz.mnemonic")));
			MiscComponent.setToolTip(btnPruebaMatriz, Misc.getBundle("TCap.btnPruebaMatriz.toolTipText", Misc.getBundle("TCap.btnPruebaMatriz.mnemonic")));
			
			btnHojaRespuestas = getButton("btnHojaRespuestas", "hojaRespuestas32");
			btnHojaRespuestas.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnHojaRespuestas.mnemonic")));
			MiscComponent.setToolTip(btnHojaRespuestas, Misc.getBundle("TCap.btnHojaRespuestas.toolTipText", Misc.getBundle("TCap.btnHojaRespuestas.mnemonic")));
			
			btnRectificar = getButton("btnRectificar", "rectificar32");
			btnRectificar.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnRectificar.mnemonic")));
			MiscComponent.setToolTip(btnRectificar, Misc.getBundle("TCap.btnRectificar.toolTipText", Misc.getBundle("TCap.btnRectificar.mnemonic")));
			
			btnCorregir = getButton("btnCorregir", "corregir32");
			btnCorregir.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnCorregir.mnemonic")));
			MiscComponent.setToolTip(btnCorregir, Misc.getBundle("TCap.btnCorregir.toolTipText", Misc.getBundle("TCap.btnCorregir.mnemonic")));

			btnNotas = getButton("btnNotas", "notas32");
			btnNotas.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnNotas.mnemonic")));
			MiscComponent.setToolTip(btnNotas, Misc.getBundle("TCap.btnNotas.toolTipText", Misc.getBundle("TCap.btnNotas.mnemonic")));

			btnListadoNotas = getButton("btnListadoNotas", "listadoNotas32");
			btnListadoNotas.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnListadoNotas.mnemonic")));
			MiscComponent.setToolTip(btnListadoNotas, Misc.getBundle("TCap.btnListadoNotas.toolTipText", Misc.getBundle("TCap.btnListadoNotas.mnemonic")));
			
			btnHistorial = getButton("btnHistorial", "historial32");
			btnHistorial.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnHistorial.mnemonic")));
			MiscComponent.setToolTip(btnHistorial, Misc.getBundle("TCap.btnHistorial.toolTipText", Misc.getBundle("TCap.btnHistorial.mnemonic")));

			btnCerrar = getButton("btnCerrar", "cerrar32");
			btnCerrar.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnCerrar.mnemonic")));
			MiscComponent.setToolTip(btnCerrar, Misc.getBundle("TCap.btnCerrar.toolTipText", Misc.getBundle("TCap.btnCerrar.mnemonic")));

			btnBorrar = getButton("btnBorrar", "borrarTodo32");
			btnBorrar.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnBorrar.mnemonic")));
			MiscComponent.setToolTip(btnBorrar, Misc.getBundle("TCap.btnBorrar.toolTipText", Misc.getBundle("TCap.btnBorrar.mnemonic")));

			btnHojaEncuesta = getButton("btnHojaEncuesta", null, TCapMisc.TipoLicencia.ENCUESTAS);
			btnHojaEncuesta.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnHojaEncuesta.mnemonic")));
			MiscComponent.setToolTip(btnHojaEncuesta, Misc.getBundle("TCap.btnHojaEncuesta.toolTipText", Misc.getBundle("TCap.btnHojaEncuesta.mnemonic")));
			((JPanel) btnHojaEncuesta.getParent()).putClientProperty("submenu", true);

			btnInterpretarEncuesta = getButton("btnInterpretarEncuesta", null, TCapMisc.TipoLicencia.ENCUESTAS);
			btnInterpretarEncuesta.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnInterpretarEncuesta.mnemonic")));
			MiscComponent.setToolTip(btnInterpretarEncuesta, Misc.getBundle("TCap.btnInterpretarEncuesta.toolTipText", Misc.getBundle("TCap.btnInterpretarEncuesta.mnemonic")));
			
			btnHojaFormulario = getButton("btnHojaFormulario", null, TCapMisc.TipoLicencia.FORMULARIOS);
			btnHojaFormulario.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnHojaFormulario.mnemonic")));
			MiscComponent.setToolTip(btnHojaFormulario, Misc.getBundle("TCap.btnHojaFormulario.toolTipText", Misc.getBundle("TCap.btnHojaFormulario.mnemonic")));

			btnInterpretarFormulario = getButton("btnInterpretarFormulario", null, TCapMisc.TipoLicencia.FORMULARIOS);
			btnInterpretarFormulario.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnInterpretarFormulario.mnemonic")));
			MiscComponent.setToolTip(btnInterpretarFormulario, Misc.getBundle("TCap.btnInterpretarFormulario.toolTipText", Misc.getBundle("TCap.btnInterpretarFormulario.mnemonic")));

			btnGenerarCodigos = getButton("btnGenerarCodigos", null);
			btnGenerarCodigos.setMnemonic(Misc.getMnemonic(Misc.getBundle("TCap.btnGenerarCodigos.mnemonic")));
			MiscComponent.setToolTip(btnGenerarCodigos, Misc.getBundle("TCap.btnGenerarCodigos.toolTipText", Misc.getBundle("TCap.btnGenerarCodigos.mnemonic")));

			setTitulo();			
			getContentPane().add(pnlTCap);

			// Starts at the full usable screen size when not in TCap mode or when the screen is
			// 768 pixels tall or less; otherwise it uses the stored width and height.
			if (!UserData.getInstance().isTCap() || Toolkit.getDefaultToolkit().getScreenSize().getHeight() <= 768) {
				Rectangle rec = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				MiscComponent.setFrameDimension(this, (int) rec.getWidth(), (int) rec.getHeight());
			}
			else {
				MiscComponent.setFrameDimension(this, bean.getAnchoPantalla(), bean.getAltoPantalla());
			}
			
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(final ComponentEvent e) {
					super.componentResized(e);
					MiscComponent.setFrameDimension(TCap.this);
				}
			});

			setMinimumSize(new Dimension(1280, 768));
			// Closing is routed through windowClosing to salir, so exit always goes through the
			// confirmation logic.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(final WindowEvent evt) {
					salir();
				}
			});
			addWindowFocusListener(new WindowFocusListener() {
				@Override
				public void windowLostFocus(final WindowEvent e) {}

				@Override
				public void windowGainedFocus(final WindowEvent e) {
					// When focus comes back from a window excluded from modality, it is restored
					// to the open form, or otherwise to the start screen.
					if (e.getOppositeWindow() != null && e.getOppositeWindow().getModalExclusionType() == Dialog.ModalExclusionType.APPLICATION_EXCLUDE) {
						if (ficha != null) {
							ficha.setFoco();
						}
						else {
							setFoco();
						}
					}
				}
			});
		} 
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getLocalizedMessage(), Misc.getBundle("msg.errorCargarForm"), JOptionPane.ERROR_MESSAGE);
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		} 
	}

	/**
	 * Subtype checks run before the AbstractAplDialog fallback. With no start form, focus goes to
	 * the settings button.
	 */
	protected void setFoco() {
		if (formulario instanceof Registro) {
			((Registro) formulario).setFoco();
		}
		else if (formulario instanceof Conexion) {
			((Conexion) formulario).setFoco();
		}
		else if (formulario instanceof Autenticacion) {
			((Autenticacion) formulario).setFoco();
		}
		else if (formulario instanceof ConectarBD) {
			((ConectarBD) formulario).setFoco();
		}
		else if (formulario instanceof CopiaSeguridad) {
			((CopiaSeguridad) formulario).setFoco();
		}
		else if (formulario instanceof SeleccionarGrupo) {
			((SeleccionarGrupo) formulario).setFoco();
		}
		else if (formulario instanceof AbstractAplDialog) {
			((AbstractAplDialog) formulario).setFoco();
		}
		else {
			btnPropiedades.requestFocus();
		}
	}

	/**
	 * Shows the start card again. The group selector is created on first use and refreshed on
	 * later uses.
	 */
	private void btnCambiarGrupoActionPerformed() {
		((CardLayout) pnlGeneral.getLayout()).show(pnlGeneral, CARD_INICIO);
		if (seleccionarGrupo == null) {
			seleccionarGrupo = new SeleccionarGrupo();
		}
		else {		
			seleccionarGrupo.mostrarGrupos();
		}
		mostrarInicio(seleccionarGrupo, Misc.getBundle("SeleccionarGrupo.title"));
		seleccionarGrupo.setFoco();
	}
	
	/**
	 * After the groups window returns, reloads the current user so group changes are reflected
	 * before the selector is refreshed.
	 */
	private void btnGruposActionPerformed() {
		getBean("grupos", Grupos.class, this).setVisible(true);
		
		cargarUsuario(UserData.getInstance().getUsuario().getCodigo());
		if (seleccionarGrupo != null) {
			seleccionarGrupo.mostrarGrupos();
			seleccionarGrupo.setFoco();
		}
		else if (ficha != null) {
			ficha.setFoco();
		}
	}

	private void btnUsuariosActionPerformed() {
		getBean("usuarios", Usuarios.class, this, (Grupo) null).setVisible(true);
		
		if (seleccionarGrupo != null) {
			seleccionarGrupo.setUsuario();
			seleccionarGrupo.setFoco();
		}
		else if (ficha != null) {
			ficha.setFoco();
		}
	}

	/**
	 * Copies every non-static field of MiriRaBean into bean through reflection, with a getter on
	 * the source and a same-typed setter on the target. For example, a boolean "latex" uses
	 * isLatex and setLatex(boolean); other types use "get". Fields without matching methods are
	 * skipped silently, and other failures are only printed.
	 */
	private void cargarBean() {
		MiriRaBean miriRaBean = Misc.loadBean(MiriRaBean.class, 
				Misc.buildString(System.getProperty("user.home"), 
						File.separator, getProyecto() == null ? ".miriRa" : ".miriRaPS"), "config");
		
		for (Field campo : MiriRaBean.class.getDeclaredFields()) {
			try {
				if (!Modifier.isStatic(campo.getModifiers())) {
					Object valor = MiriRaBean.class.
							getMethod((campo.getType() == boolean.class ? "is" : "get") + 
									MiscBase.firstToUpper(campo.getName())).
							invoke(miriRaBean);
					TCapBean.class.getMethod("set" + MiscBase.firstToUpper(campo.getName()), campo.getType()).invoke(bean, valor);
				}
			}
			catch (Exception e) {
				if (!(e instanceof NoSuchMethodException)) {
					e.printStackTrace();			
				}
			}
		}
	}
	
	/**
	 * TCap mode is chosen when ".tcap/config.xml" exists or ".miriRa/config.xml" does not, so only
	 * the older file alone leads to migration. Its values are then copied over the loaded bean.
	 * The XML document tells an absent element from a stored false or zero, so defaults apply only
	 * to absent elements.
	 */
	private void cargarConfiguracion() {
		Path config = getPath("config.xml", ".miriRa");
		Path configTCap = getPath("config.xml", ".tcap");
		boolean isTCap = configTCap.toFile().exists() || !config.toFile().exists();
		TCapMisc.configure(getBundle());
		bean = Misc.loadBean(TCapBean.class, Misc.getConfigFilename());
		if (!isTCap) {
			cargarBean();
		}
		Document doc = getDocument(isTCap ? Misc.getConfigFilename() : config.toString());
		UserData.getInstance().setCorreo(bean.getEmail());
		UserData.getInstance().setProfesor(bean.getProfesor());
		UserData.getInstance().setVincularPreguntas(bean.isVincularPreguntas());
		// For example, vincularPreguntas stored as false stays false, but if the element is
		// missing from the file it becomes true.
		if (!bean.isVincularPreguntas() && (doc == null || doc.getElementsByTagName("vincularPreguntas").item(0) == null)) {
			UserData.getInstance().setVincularPreguntas(true);
		}
		UserData.getInstance().setFormatoAlumno(bean.getFormatoAlumno());
		UserData.getInstance().setValidarDni(bean.isValidarDni());
		UserData.getInstance().setModificarIdentificador(bean.isModificarIdentificador());
		UserData.getInstance().setDirectorioImageMagick(bean.getDirectorioImageMagick());
		AplImageField.setImageMagickPath(bean.getDirectorioImageMagick());
		UserData.getInstance().setDirectorioMiKTeX(bean.getDirectorioMiKTeX());
		TCapMisc.setValidMiktexConfig(TCapMisc.checkImageMagickPath(bean.getDirectorioImageMagick()) && TCapMisc.checkMiktexPath(bean.getDirectorioMiKTeX()));
		UserData.getInstance().setIdiomaTraducir(bean.getIdiomaTraducir());
		UserData.getInstance().setPreguntarIdioma(bean.isPreguntarIdioma());
		if (!bean.isPreguntarIdioma() && (doc == null || doc.getElementsByTagName("preguntarIdioma").item(0) == null)) {
			UserData.getInstance().setPreguntarIdioma(true);
		}
		UserData.getInstance().setClaveGoogle(bean.getClaveGoogle());		
		UserData.getInstance().setAncho(bean.getAncho());
		UserData.getInstance().setAlto(bean.getAlto());
		UserData.getInstance().setFormatoPlantilla(FormatoPlantilla.PDF);
		UserData.getInstance().setIdiomaHoja(bean.getIdiomaHoja());
		UserData.getInstance().setLatex(bean.isLatex());
		UserData.getInstance().setNegrita(bean.isNegrita());
		UserData.getInstance().setSaltoLinea(bean.isSaltoLinea());
		UserData.getInstance().setAjustarAncho(bean.isAjustarAncho());
		UserData.getInstance().setDobleColumna(bean.isDobleColumna());
		UserData.getInstance().setInterlineado(bean.isInterlineado());
		UserData.getInstance().setInstruccionesAparte(bean.isInstruccionesAparte());
		UserData.getInstance().setOmitirInfo(bean.isOmitirInfo());
		UserData.getInstance().setResolucion(bean.getResolucion());
		UserData.getInstance().setModelo(bean.isModelo());
		UserData.getInstance().setExportarDni(bean.isExportarDni());
		UserData.getInstance().setExportarRespuesta(bean.isExportarRespuesta());
		UserData.getInstance().setDecimalesNotas(bean.getDecimalesNotas());
		UserData.getInstance().setIdentificador(bean.getIdentificador());
		UserData.getInstance().setSimbolo(bean.getSimbolo());
		if (bean.getSimbolo() == null && (doc == null || doc.getElementsByTagName("simbolo").item(0) == null)) {
			UserData.getInstance().setSimbolo("*");
		}
		UserData.getInstance().setInvertirCaracteres(bean.isInvertirCaracteres());
		if (!bean.isInvertirCaracteres() && (doc == null || doc.getElementsByTagName("invertirCaracteres").item(0) == null)) {
			UserData.getInstance().setInvertirCaracteres(true);
		}
		UserData.getInstance().setCaracteresInicio(bean.getCaracteresInicio());
		if (bean.getCaracteresInicio() == 0 && (doc == null || doc.getElementsByTagName("caracteresInicio").item(0) == null)) {
			UserData.getInstance().setCaracteresInicio(3);
		}
		UserData.getInstance().setCaracteresFinal(bean.getCaracteresFinal());
		if (bean.getCaracteresFinal() == 0 && (doc == null || doc.getElementsByTagName("caracteresFinal").item(0) == null)) {
			UserData.getInstance().setCaracteresFinal(2);
		}
		UserData.getInstance().setEjemplo(bean.getEjemplo());
		// A stored zero becomes 27 here and 45 for the next value; any other stored value is kept.
		UserData.getInstance().setValorEstadisticas(bean.getValorEstadisticas() == 0 ? 27 : bean.getValorEstadisticas());
		UserData.getInstance().setEstadisticasEspeciales(bean.isEstadisticasEspeciales());
		UserData.getInstance().setAlumnosEstadisticas(bean.getAlumnosEstadisticas() == 0 ? 45 : bean.getAlumnosEstadisticas());
		UserData.getInstance().setImagen(bean.getImagen());
		UserData.getInstance().setInstrucciones(bean.getInstrucciones());
		UserData.getInstance().setComprobarHojaRespuestas(bean.isComprobarHojaRespuestas());
		if (!bean.isComprobarHojaRespuestas() && (doc == null || doc.getElementsByTagName("comprobarHojaRespuestas").item(0) == null)) {
			UserData.getInstance().setComprobarHojaRespuestas(true);
		}
		UserData.getInstance().setCorregirSinAlumno(bean.isCorregirSinAlumno());
		UserData.getInstance().setDinamica(bean.isDinamica());
		UserData.getInstance().setComprobarDudas(bean.isComprobarDudas());
		UserData.getInstance().setCalcularIdentificador(bean.isCalcularIdentificador());
		if (!bean.isCalcularIdentificador() && (doc == null || doc.getElementsByTagName("calcularIdentificador").item(0) == null)) {
			UserData.getInstance().setCalcularIdentificador(true);
		}
		// Keeps non-zero values outside 30 to 35; zero or any value from 30 to 35 becomes 23. A
		// stored 32 gives 23, while 40 is kept.
		UserData.getInstance().setUmbralInferiorCorrectas(bean.getUmbralInferiorCorrectas() != 0 && 
				(bean.getUmbralInferiorCorrectas() < 30 || bean.getUmbralInferiorCorrectas() > 35) ? bean.getUmbralInferiorCorrectas() : 23);
		// Zero or 120 become 130; other values are kept.
		UserData.getInstance().setUmbralInferiorAnuladas(bean.getUmbralInferiorAnuladas() != 0 && bean.getUmbralInferiorAnuladas() != 120 ? 
				bean.getUmbralInferiorAnuladas() : 130);
		UserData.getInstance().setAreaMinimaColumnas(bean.getAreaMinimaColumnas() == 0 ? 100000 : bean.getAreaMinimaColumnas());
		UserData.getInstance().setTipoConexion(bean.getTipoConexion());
		UserData.getInstance().setCorreoFiable(bean.isCorreoFiable());
		UserData.getInstance().setAcuseRecibo(bean.isAcuseRecibo());
		UserData.getInstance().setServidor(bean.getServidor());
		UserData.getInstance().setPuerto(bean.getPuerto());
		UserData.getInstance().setServidorApoderado(bean.getServidorApoderado());
		UserData.getInstance().setPuertoApoderado(bean.getPuertoApoderado());
		UserData.getInstance().setUsuarioCorreo(bean.getUsuario());
		// The mail password is stored encrypted and decrypted through FileCrypto when loaded.
		UserData.getInstance().setClave(FileCrypto.decrypt(bean.getClave()));
		// The sender falls back to the user's stored email.
		UserData.getInstance().setRemitente(bean.getRemitente() == null ? bean.getEmail() : bean.getRemitente());
		UserData.getInstance().setAsunto(bean.getAsunto());
		UserData.getInstance().setCuerpo(bean.getCuerpo());
		UserData.getInstance().setFormatoFecha(bean.getFormatoFecha());
		MiscComponent.setDateMask(UserData.getInstance().getFormatoFecha());
		UserData.getInstance().setLocale(Locale.of(bean.getIdioma()));
		UserData.getInstance().setIdiomaBase(bean.getIdiomaBase());
		UserData.getInstance().setDiasAviso(bean.getDiasAviso());
		if (bean.getDiasAviso() == 0 && (doc == null || doc.getElementsByTagName("diasAviso").item(0) == null)) {
			UserData.getInstance().setDiasAviso(30);
		}
		UserData.setDirectorio(bean.getDirectorio() == null ? FileSystemView.getFileSystemView().getHomeDirectory().getPath() : bean.getDirectorio());
		UserData.getInstance().setCorrectorOrtografico(bean.isCorrectorOrtografico());
		UserData.getInstance().setIdiomaDiccionario(bean.getIdiomaDiccionario());
		if (bean.isCorrectorOrtografico()) {
			// User dictionary provider specified only once!
			if (SpellChecker.getUserDictionaryProvider() == null) {
				SpellChecker.setUserDictionaryProvider(new FileUserDictionary(Misc.getHomeDir()));				
			}
			// Dictionaries are registered, all support words are loaded into the memory.
			// Later, only the support for the active language is obtained from the memory!
			SpellChecker.registerDictionaries(getClass().getResource(DICCIONARIOS), UserData.getInstance().getIdiomaDiccionario());
		}

		MiscComponent.setKeyColor(COLOR_TITULO);
		MiscComponent.setTextColor(Color.BLACK);
		MiscComponent.setReadOnlyColor(Color.BLACK);
		MiscComponent.setFocusColor(COLOR_TITULO);
		MiscComponent.setBorderColor(COLOR_TITULO);
		MiscComponent.setTitleColor(COLOR_TITULO);
		
		// The mode flag and the database settings are applied last, after all preferences.
		UserData.getInstance().setTCap(isTCap);
		
		UserData.getInstance().setEsquema(bean.isEsquema());

		UserData.getInstance().setBaseDatos(bean.getBaseDatos());
		
		MiscBase.setPaging(0);
	}

	/**
	 * Fails with a ProcessException when the code is not in the repository. Inside the login
	 * worker that reaches exceptionManagement.
	 */
	private void cargarUsuario(final String usuario) {
		Usuario aux = usuarioRepository.findByCodigo(usuario).orElse(null);
		if (aux == null) {
			throw new ProcessException(Misc.getBundle("TCap.msg.usuario", usuario));
		}
		UserData.getInstance().setUsuario(aux);
	}
	
	/**
	 * Returns null both when the file does not exist and when parsing fails; the failure is
	 * logged. Callers treat null as "every element absent".
	 */
	private Document getDocument(final String config) {
		Document doc = null;
		if (!Files.exists(Paths.get(config))) {
			return null;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			dbf.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new File(config));
		}
		catch (Exception e) {
			AplLogger.LOG.error(e.getLocalizedMessage(), e);
		}
		return doc;
	}

	/**
	 * Builds the update warning as a read-only styled pane with an inline save icon after the
	 * text. The icon style makes the placeholder text render as the icon. If insertion fails, the
	 * plain bundle text is returned instead.
	 */
	private Object getMensajeActualizar() {
		try {
			JTextPane textPane = new JTextPane();
			StyledDocument doc = (StyledDocument) textPane.getDocument();
			SimpleAttributeSet atributos = new SimpleAttributeSet();
			StyleConstants.setLineSpacing(atributos, 0.3f);
			textPane.setParagraphAttributes(atributos , false);
			
			doc.insertString(doc.getLength(), Misc.getBundle("TCap.msg.actualizar"), null);

			ImageIcon icono = MiscComponent.getIcon("guardar14.png");
			if (icono != null) {
				Style iconStyle = doc.addStyle("StyleName", null);
				StyleConstants.setIcon(iconStyle, icono);

				doc.insertString(doc.getLength(), "  ", null);
				doc.insertString(doc.getLength(), "ignored text", iconStyle);
			}

			textPane.setBackground(TCapLookAndFeel.getUIDefaults().getColor("Panel.background"));
			textPane.setDisabledTextColor(TCapLookAndFeel.getUIDefaults().getColor("TextPane.foreground"));
			// Disabled so it cannot be edited, with the disabled text colour set to the normal
			// foreground so it still reads normally.
			textPane.setEnabled(false);

			return textPane;
		} 
		catch(BadLocationException exc) {
			return Misc.getBundle("TCap.msg.actualizar");
		}
	}

	/**
	 * Builds home/<carpeta>/<nombreFichero>, adding "PS" to the folder when getProyecto is
	 * non-null; ("config.xml", ".tcap") gives home/.tcap/config.xml.
	 */
	private Path getPath(final String nombreFichero, final String carpeta) {
		String directorio =  Paths.get(System.getProperty("user.home"), getProyecto() == null ? carpeta : carpeta + "PS").toString();
		return Paths.get(directorio, nombreFichero);
	}

	/**
	 * Reads db_version from the first row of dbinfo, or null when the table is empty.
	 */
	private String getVersionBD(final Connection connection) throws SQLException {
		Statement stm = connection.createStatement();
		ResultSet rs = stm.executeQuery("SELECT db_version FROM dbinfo");
		String version = rs.next() ? rs.getString(1) : null;
		stm.close();
		return version;
	}

	/**
	 * Scans every manifest on the classpath and returns "version" from the first one whose
	 * "nombre" attribute is "TCap". Unreadable manifests are skipped. The method returns "" when
	 * none match, which later gives the fallback to the database version and the "Desarrollo"
	 * label.
	 */
	private String getVersionJar() throws IOException {
		Enumeration<URL> resources = TCap.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
		while (resources.hasMoreElements()) {
			try {
				Attributes att = new Manifest(resources.nextElement().openStream()).getMainAttributes();
				if (MiscBase.equals(getProyecto() == null ? "TCap" : getProyecto(), att.getValue("nombre"))) {
					return att.getValue("version");
				}
			}
			catch (IOException e) {}
		}
		return "";
	}

	private void iniciarRepositorios() {
		usuarioRepository = ctx.getBean(UsuarioRepository.class);
	}
	
	private void limpiarInicio() {
		for (Component componente : pnlInicio.getComponents()) {
			if (componente instanceof JPanel) {
				pnlInicio.remove(componente);
			}
		}
		lblTituloInicio.setText(null);
		pnlInicio.updateUI();
	}

	/**
	 * With a form open, it asks the form to close and then queues the exit check. With only the
	 * submenu open, it just hides it. Otherwise it goes straight to the exit confirmation.
	 */
	private void salir() {
		if (ficha != null) {
			ficha.salir();
		}
		else if (pnlSubmenu.isVisible()) {
			pnlSubmenu.setVisible(false);
			return;
		}
		(new WaitFor(true)).queue(this);
	}

	/**
	 * A user with no groups gets a warning and stays on the login panel. Several groups on a host
	 * other than localhost open the selector. Otherwise the first group of the ordered list is
	 * taken and the menu is enabled. On localhost the backup check runs; elsewhere setGrupo runs.
	 */
	private void seleccionarGrupo() {
		List<Grupo> grupos = UserData.getInstance().getUsuario().getGruposOrdenados();
		if (grupos.isEmpty()) {
			AplOptionPane.showDialog(autenticacion, Misc.getBundle("TCap.msg.grupo", UserData.getInstance().getUsuario().getCodigo()),
					Misc.getBundle("msg.aviso"), JOptionPane.WARNING_MESSAGE);
			autenticacion.ajustarControles(false);
		}
		else if (!TCapMisc.isLocalHost() && grupos.size() > 1) {
			seleccionarGrupo = new SeleccionarGrupo();
			mostrarInicio(seleccionarGrupo, Misc.getBundle("SeleccionarGrupo.title"));
			btnCambiarGrupo.setVisible(true);
		}
		else {
			UserData.getInstance().setGrupo(grupos.get(0));
			panelLogo();
			habilitarMenu();
			btnCambiarGrupo.setVisible(!TCapMisc.isLocalHost());
			if (TCapMisc.isLocalHost()) {
				autenticacion.valido(bean);
				comprobarCopia();
			}
			else {
				setGrupo();
			}
		}
	}

	/**
	 * An optional first argument is a bundle key appended after the title and version; no
	 * argument, or an empty key, gives no suffix. The version part is empty while version is still
	 * null.
	 */
	private void setTitulo(final String...texto) {
		String titulo = Misc.getBundle("TCap.title");
		String version = this.version == null ? "" : " - " + Misc.getBundle("TCap.version", this.version);
		if (texto.length == 0 || texto[0].length() == 0) {
			setTitle(Misc.buildString(titulo, version));
		}
		else {
			setTitle(Misc.buildString(titulo, version, " - ", Misc.getBundle(texto[0])));
		}
	}

	private class KeyHandler extends AbstractKeyHandler {
		@Override
		public void keyPressed(final KeyEvent e) {
			// getAction returns -1 for unmapped keys. Action 1 opens the exit flow only when no
			// form is open, and the event is consumed either way.
			switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
			case -1:
				return;
			case 1:
				if (ficha == null) {
					salir();
				}
				e.consume();
				return;
			default:
				return;
			}
		}
	}

}
