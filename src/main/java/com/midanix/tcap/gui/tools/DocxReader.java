package com.midanix.tcap.gui.tools;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.UserData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.imageio.ImageIO;

import net.arnx.wmf2svg.Main;

import org.apache.commons.lang3.StringUtils;
import org.docx4j.TextUtils;
import org.docx4j.TraversalUtil;
import org.docx4j.XmlUtils;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.Part;
import org.docx4j.openpackaging.parts.WordprocessingML.BinaryPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.wml.Body;
import org.docx4j.wml.Document;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.Tc;
import org.docx4j.wml.Tr;
import org.im4java.core.ConvertCmd;
import org.im4java.core.IMOperation;
import org.im4java.process.ProcessStarter;

/**
 * Clase qur lee un documento .docx según los parámetros de la clase.
 *
 */
@SuppressWarnings("deprecation")
public class DocxReader {

	/** Habilita el log. */
	private static final boolean	LOG_ENABLED	= false;
	/** Símbolo que precede a una sección de pregunta. */
	private final String	_startQ;
	/** Validar consecutividad de sección de preguntas. */
	private final boolean	_startQSeq;
	/** Símbolo que precede a una carácterística de la sección de pregunta. */
	private final String	_startQFollowedBy;
	/** Validar consecutividad de carácterística de sección de pregunta. */
	private final boolean	_startQFollowedBySeq;
	/** Símbolo que precede a una sección de respuesta. */
	private final String	_startA;
	/** Validar consecutividad de sección de respuesta. */
	private final boolean	_startASeq;
	/** Símbolo que precede a una carácterística de la sección de respuesta. */
	private final String	_startAFollowedBy;
	/** Validar consecutividad de carácterística de sección de respuesta. */
	private final boolean	_startAFollowedBySeq;
	/** Path del fichero a leer. */
	private final String	_fileName;

	/** Lista local de los examanes detectados. */
	private List<QAIField> listaLocal;
	/** Examen global. */
	private QAIField myQAIExt;
	/** Etiqueta de la pregunta. */
	private String qLabel = "";
	/** Dificultad de la pregunta. */
	private String qDificultad = "";
	/** Cuenta los niveles de profundidad. */
	int counter    = 0;
	/** Indentado para el LOG. */
	String indent  = "";
	/** Indica si el siguiente texto debe ir a la pregunta. */
	boolean isQ    = false;
	/** Indica si el siguiente texto debe ir a la respuesta. */
	boolean makeA = false;
	/** Cuenta los items de preguntas. */
	int i          = -2;
	/** Cuenta los items de respuestas. */
	int j          = -2;
	/** Objeto QAIField para almacenar datos de entre tablas. */
	QAIField myQAI = new QAIField();
	/** Indica el tipo de delimitador dentro de respuesta a detectar. */
	char myStartAFollowedBy;
	/** Indica el tipo de delimitador dentro de pregunta a detectar. */
	char myStartQFollowedBy;
	/** Indica el tipo de delimitador de respuesta a detectar. */
	char myStartA;
	/** Indica el tipo de delimitador de pregunta a detectar. */
	char myStartQ;

	// LECTURA DE FICHEROS
	/** Paquete envoltura para paquetes .docx*/
	WordprocessingMLPackage wordMLPackage;
	/** Parte principal del documento del paquete .docx*/
	MainDocumentPart        documentPart;
	/** Colección de partes relacionadas del paquete .docx*/
	RelationshipsPart       relPart;
	/** Documento top level de la parte principal de del paquete .docx */
	Document                wmlDocumentEl;
	/** Contenido del cuerpo del documento.*/
	Body                    body;

	/**
	 * Constructor.
	 *
	 * <p>
	 * <u>Ejemplo de visualización de los parámetros:</u>
	 * <p>
	 * Para separar las respuestas el parámetro "_startA" actúa como base y se debe incrementar el mismo carácter cada nuevo item 
	 * en función del parámetro booleano "_startQSeq".<br> El mismo proceso que con "_startA" es el que se hace con "_startQ", 
	 * con la diferencia de que "_startAFollowedBy" tiene parámetros boleano opcionales "_startQFollowedBySeq".
	 * <pre>{@code Ejemplo: _startASeq= true
	 * O1)			_startA=O _startAFollowedBy=') '
	 * O1.1)			O2)			
	 * 		O2.1)		O3)
	 * 			O3.1)	O4)	}</pre>
	 * @param _startQ Símbolo que precede a una sección de pregunta.
	 * @param _startQSeq Validar consecutividad de sección de preguntas.
	 * @param _startQFollowedBy Símbolo que precede a una carácterística de la sección de pregunta.
	 * @param _startQFollowedBySeq Validar consecutividad de carácterística de sección de pregunta.
	 * @param _startAFollowedBy Símbolo que precede a una carácterística de la sección de respuesta.
	 * @param _startASeq Validar consecutividad de sección de respuesta.
	 * @param _startA Símbolo que precede a una sección de respuesta.
	 * @param _startAFollowedBySeq Validar consecutividad de carácterística de sección de respuesta.
	 * @param fileName Path del fichero a leer.
	 */
	public DocxReader(final String _startQ, final boolean _startQSeq, final String _startQFollowedBy, final boolean _startQFollowedBySeq,
			final String _startAFollowedBy, final boolean _startASeq, final String _startA, final boolean _startAFollowedBySeq,
			final String fileName) {
		super();
		this._startQ = _startQ;
		this._startQSeq = _startQSeq;
		this._startQFollowedBy = _startQFollowedBy;
		this._startQFollowedBySeq = _startQFollowedBySeq;
		this._startA = _startA;
		this._startASeq = _startASeq;
		this._startAFollowedBy = _startAFollowedBy;
		this._startAFollowedBySeq = _startAFollowedBySeq;
		this._fileName = fileName;
		init();
	}

	/**
	 * Inicializar atributos del objeto readDocs. 
	 * Inicializa la configuración paras lectura del fichero .docx y los elementos para diferenciar preguntas de respuestas.
	 * <p><U>Condiciones para comprobar las preguntas y respuestas de los exámenes leidos:</U>
	 * <p>Condiciones:	Si ambos na inicio de Q/A son iguales 
	 * <lI>Pr.No.1: ----------- Las dos condiciones se cumple en el caso de que sea el primer item detectado (pregunta/respuesta).
	 * <lI>Pr.No.2: ----------- Las dos condiciones se cumple en el caso de que el StartFollowedBy sea posterior al nuevo item detectado (pregunta/respuesta).
	 * <lI>Pr2.No.3: ---------- La primera condición se cumple en el caso de que el nuevo item detectado no sea el primero.
	 * <lI>Pr2.No.4: ---------- La segunda condición se cumple en el caso de que la StartFollowedBy del nuevo item detectado sea previa a este.
	 * <lI>Pr2.No.5/Res.No.2: - En el caso de introducir en una o más respuestas consecutivas contenido sin item. Estas respuestas se podrían fusionar.
	 */
	private void init() {
		//Obtener datos de parámetros indicados para la lectura
		myStartAFollowedBy = _startAFollowedBy != null && !"".equals(_startAFollowedBy) ? _startAFollowedBy.charAt(0) : ' ';		// Caracter 'iterable' inicial.
		myStartQFollowedBy = _startQFollowedBy != null && !"".equals(_startQFollowedBy) ? _startQFollowedBy.charAt(0) : ' ';		// Caracter 'iterable' inicial.
		// Unlike the follow-by symbols, _startA and _startQ are read without a null or empty
		// check, so both must hold at least one character or construction fails here.
		myStartA = _startA.charAt(0);
		myStartQ = _startQ.charAt(0);

		// The list is created before the package loads, so a load failure still leaves it
		// non-null, although the constructor then throws.
		listaLocal = new ArrayList<>();
		try {
			// A load failure is rethrown unchecked as InfrastructureException, so construction
			// fails and no reader is returned.
			this.wordMLPackage = WordprocessingMLPackage.load(new File(_fileName));			// Indico dónde está el fichero .docx
		} catch (final Docx4JException e) {
			e.printStackTrace();
			throw new InfrastructureException(e);
		}
		
		this.documentPart = wordMLPackage.getMainDocumentPart();
		// Image references in the body carry relationship ids that only this part resolves;
		// without it the image handling in apply cannot find its binary data.
		this.relPart = documentPart.getRelationshipsPart();													// Importante para saca imágenes
		this.wmlDocumentEl = documentPart.getJaxbElement();										// Elemento raíz del contenido del .docx
		this.body = wmlDocumentEl.getBody();
		
		myQAIExt = new QAIField();	// Inicializamos objeto global
	}

	/**
	 * Lee el fichero.
	 * <p><U>Interpretación del código comentado en el fichero .docx</U>:
	 * <pre>{@code
	 * Ejemplo 1: Pregunta etiquetada con símbolo #:
	 * Texto. //#TEMA1 Más Texto. //*D Texto2.  Texto3.  Texto4. //#TEMA2 Texto5. //*E Texto6.
	 * 	Q.Texto. 	QLabel:TEMA1	 	QDificultad:D
	 * 	Q.Texto2.	QLabel:TEMA2	 	QDificultad:D
	 *  
	 * Ejemplo 2:
	 * Texto. //#TEMA1 Más Texto. //*D Texto2.  Texto3.  Texto4. Texto5. //*E Texto6.
	 *	Q.Texto. 	QLabel:TEMA1 		QDificultad:D
	 *	Q.Texto2.	QLabel:TEMA1 		QDificultad:D
			
	 * Ejemplo 3:
	 * Texto.  Texto2.  Texto3. //#TEMA1 Texto4.  Texto5. //*D Texto6.
	 *	Q.Texto. 	QLabel:		 		QDificultad:
	 *	Q.Texto2.	QLabel:		 		QDificultad:
	 *	Q.Texto3.	QLabel:TEMA1 		QDificultad:
	 *	Q.Texto4.	QLabel:TEMA1 		QDificultad:D
	 *	Q.Texto5.	QLabel:TEMA1 		QDificultad:D
	 *
	 * CONDICIONES SEGÚN PREGUNTA Y RESPUESTA
	 * Condiciones para entrar o no en pregunta o respuesta:
	 * - Si ambos (una respuesta o pregunta) comienzan con el mismo caracter
	 * 	>> Caso 1: Es el primer caracter introducido paramentro iterable y respuestas (es el primer item detectado)
	 * 	>> Caso 2: Segundo parametro iterable en carácter y sus dos condiciones válidas
	 * - La primera condición se cumple i(el parametro introducido							>(no esta vacío)
	 *   y ademas itera (es diferente de caracter introducido)	>(y es diferente al caracter encontrado)
	 * 	>> Caso 3: Excluimos en primer item detectado
	 * 	>> Caso 4: Segundo parametro iterable parametrizado y sus dos condiciones válidas
	 * - La seguna condición se cumple i(no existe segundo parametro de respuesta)			(caso)
	 *   y (el parametro introducido para respuesta es exactamente igual al caracter leido)
	 *   y (el caracter leido es igual al caracter introducido al comienzo del metodo)
	 * 
	 * >> Caso 5: En el caso de no existir un iterable estructural a partir de la respuesta 
	 * pongo/leo nuevos caracteres en la misma respuesta.
	 * En el caso de tener 2 o más textos (respuestas) contiguos sin estructura de A.
	 * utilizamos el condigo algo similar a caso 1
	 * es cuando fusiono o reemplazo el nuevo caracter leido con la respuesta almacenda en el objeto GlobalQAI 
	 * </p>
	 * 
	 * @return la lista de los objetos QAIField que componen un examen.
	 */
	public List<QAIField> read() {
		walkJAXBElements(body);
		
		// The last question never meets a following question marker, so it is only in the running
		// copy myQAIExt and has to be added here once the walk ends.
		if (!"".equals(myQAIExt.getQuestion())) {		// Añado última pregunta
			listaLocal.add(myQAIExt);
		}
		
		System.gc();
		return listaLocal;
	}

	/**
	 * Métodos for para interpretar las tablas del documento.
	 * @param o Objecto a detecta el tipo.
	 * @return true en todos los casos.
	 */
	private boolean shouldTraverse(final Object o) {
		return true;
	}

	/**
	 * Métodos for para interpretar las tablas del documento.
	 * @param o Objecto a detecta el tipo.
	 * @return la lista de el contenido del objeto.
	 */
	private List<Object> getChildren(final Object o) {
		return TraversalUtil.getChildrenImpl(o);
	}

	/**
	 * Métodos for para recorrer la tabla (recursivo).
	 * @param parent Fila de la tabla.
	 */
	private void walkJAXBElements(final Object parent) {
		// The indent grows by four spaces per level and is cut back by four on the way out, so it
		// always matches the depth for log output.
		indent += "    ";

		final List<Object> children = getChildren(parent);
		if (children != null) {
			for (Object o : children) {
				// Children may come wrapped in JAXBElement; the type checks in apply only match
				// after unwrapping.
				o = XmlUtils.unwrap(o);									// Para obtener el objecto real.
				apply(o);
				if (shouldTraverse(o)) {
					walkJAXBElements(o);
				}
			}
		}
		indent = indent.substring(0, indent.length() - 4);
	}

	/**
	 * Método que lee el objeto y los compara con los parámetos recividos por la clase.
	 * @param o Objecto a leer.
	 * @return null.
	 */
	private List<Object> apply(final Object o) {
		if (o instanceof Tbl) {
			// The value -2 means no table seen yet, and text cells are ignored until then; the
			// first table moves i to -1 once, and later tables keep the count.
			if (i == -2) {
				i = -1;
			}
			// Each table restarts answer tracking, so answers are not detected again until a new
			// question sets j to -1.
			j = -2;
		}
		if (o instanceof Tr) {
			// Each row starts in question mode, so plain text at the start of a row joins the
			// question.
			isQ = true;
			makeA = false;
		}

		String text = "";
		if (o instanceof Tc) {
			final ListIterator<Object> it = ((Tc) o).getContent().listIterator();
			while (it.hasNext()) {
				final Object oo = it.next();
				if (oo instanceof org.docx4j.wml.P) {
					final StringWriter w = new StringWriter();
					try {
						TextUtils.extractText(oo, w);
					} catch (final Exception e) {}			// Se ignoran los párrafos cuyo texto no se puede extraer.
					if (w.getBuffer().length() > 0) {
						text += w.toString();
					}
				}
			}
			// i == -2 means no table yet; text.charAt(0) and charAt(1) below are safe only because
			// empty text is filtered here and the length is checked before index 1.
			if (i != -2 && !text.isEmpty()) {
				if (text.startsWith("//#")) {														// Etiqueta Pregunta y por tanto tengo que refrescar mi pregunta
					// The label is kept in qLabel as well as set now, because later question
					// fragments copy it onto each new question. This is how a label persists
					// across questions, as in Ejemplo 2.
					qLabel = text;
					myQAI.setQuestionLabel(qLabel);
				} else if (text.startsWith("//*")) {													// Dificultad Pregunta
					qDificultad = text;
					myQAI.setQuestionDificultad(text);
				} else if (myStartQ == text.charAt(0)
						&& !"".equals(_startQFollowedBy) && text.length() > 1 && myStartQFollowedBy == text.charAt(1)		// Pr.No.1
						|| myStartQ == text.charAt(0) && _startQ.length() == 1
						&& "".equals(_startQFollowedBy) && text.length() == 1) {		// Pr.no.2
					i++;																			// Nueva pregunta
					// The previous question is stored only if it has text, so a marker with no
					// text after it never produces an empty entry.
					if (!"".equals(myQAI.getQuestion())) {
						listaLocal.add(myQAI);
						myQAI = new QAIField();
					}
					myQAI.setQuestion("");
					j = -1;
					// Answer symbols restart from their base for every question, so sequential
					// answers such as A, B, C begin again at A.
					myStartAFollowedBy = _startAFollowedBy != null && !"".equals(_startAFollowedBy) ? _startAFollowedBy.charAt(0) : ' ';		// Caracter 'iterable' inicial.
					myStartA = _startA.charAt(0);																// Caracter 'iterable' inicial.
					isQ = true;
					if (myStartQFollowedBy != ' ' && _startQFollowedBySeq) {														// Si carater != ' ' continuo iterando
						// With sequence on, the expected follow-by character advances, for example
						// from '1' to '2', so only the next number is accepted.
						myStartQFollowedBy++;
					}
					if (_startQSeq) {																					// Si esta pregunta es secuencial la busqueda de la siguiente sera + 1
						// With sequence on, the expected question symbol advances, so with '1' the
						// next question must start with '2'.
						myStartQ++;
					}
				} else if (myStartA == text.charAt(0)																// Pr.No.3
						&& !"".equals(_startAFollowedBy) && text.length() > 1 && myStartAFollowedBy == text.charAt(1) && j > -2	// Pr.No.4
						|| (myStartA == text.charAt(0) && _startA.length() == 1											// Respuesta
						&& "".equals(_startAFollowedBy) && text.length() == 1 && j > -2)) {	// Condición: Pr2.No.4 && Pr2.No.5
					j++;																		// Nueva respuesta
					if (myStartAFollowedBy != ' ' && _startAFollowedBySeq) {													// Si carater != ' ' continuo iterando
						myStartAFollowedBy++;
					}
					if (_startASeq) {
						myStartA++;																								// Si esta respuesta es secuencial la busqueda de la siguiente sera + 1
					}
					// Answer slot j is created empty here; the following text cells are appended
					// to it.
					myQAI.setAnswers(j, "");
					isQ = false;
					makeA = true;
				} else if (isQ && i != -1 && j == -1) {												// Concatenamos el resto de cadenas de la pregunta
					myQAI.setQuestion(myQAI.getQuestion() + text);
					myQAI.setQuestionLabel(qLabel);
					myQAI.setQuestionDificultad(qDificultad);
					myQAIExt.setAll(myQAI);
				} else if (j > -2 && makeA) { 														// Concatenamos el resto de cadenas de la respuesta
					myQAI.setAnswers(j, myQAI.getAnswers(j) + text);
					myQAIExt.setAll(myQAI);
				}
			}
		}

		// Images and other binary parts
		if (o instanceof org.docx4j.vml.CTImageData || o instanceof org.docx4j.dml.CTBlip) {
			String textId = null;
			if (o instanceof org.docx4j.dml.CTBlip) {
				textId = ((org.docx4j.dml.CTBlip) o).getEmbed();
			} else {
				textId = ((org.docx4j.vml.CTImageData) o).getId();
			}
			final Part part = relPart.getPart(textId);
			String fileImg = "";
			String imgError = "";
			try {
				// The relationship target such as "media/image1.png" gives "image1.png", which
				// names the temp file.
				final String fileName = part.getSourceRelationships().get(0).getTarget().replace("media/", "");		// Nombre final del fichero
				if (fileName.endsWith(".wmf")) {																		// Convertir WMF en SVG y despues lo transformo en .jpg

					// replaceAll takes a regex, so the '.' in ".wmf" matches any character.
					final File imgFile = File.createTempFile(fileName.replaceAll(".wmf", "_"), ".wmf");

					// Temp copies are deleted when the JVM exits, not when the image has been
					// read.
					imgFile.deleteOnExit();
					final FileOutputStream fos = new FileOutputStream(imgFile);
					((BinaryPart) part).writeDataToOutputStream(fos);
					fos.close();

					fileImg = getWmf(imgFile.toString());
				} else if (fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {		// Convertir PNG

					final int dot = fileName.lastIndexOf(".");
					final String tipo = fileName.substring(dot);

					final File imgFile = File.createTempFile(fileName.replaceAll(tipo, "_"), tipo);

					imgFile.deleteOnExit();
					final FileOutputStream fos = new FileOutputStream(imgFile);
					((BinaryPart) part).writeDataToOutputStream(fos);
					fos.close();

					fileImg = imgFile.toString();
				} else {																								// Convertir otros formatos de imagen
					final int dot = fileName.lastIndexOf(".");
					final String tipoF = fileName.substring(dot);

					// This branch calls no deleteOnExit, unlike the two branches above.
					final File imgFile = File.createTempFile(fileName.replaceAll(tipoF, "_"), tipoF);

					final FileOutputStream fos = new FileOutputStream(imgFile);
					((BinaryPart) part).writeDataToOutputStream(fos);
					fos.close();

					try {
						// A conversion failure becomes a message stored on the question or answer
						// instead of an image, so one unusable image does not stop the reading.
						fileImg = getImm(imgFile.toString(), tipoF);
					} catch (final Exception e) {
						imgError = Misc.getBundle("DocxReader.compat.filename") + fileName + " "
									+ Misc.getBundle("DocxReader.compat.notCompat") + ": " + e.getLocalizedMessage();
					}
				}

				if (!"".equals(fileImg) || !"".equals(imgError)) {
					// The image goes to the same place as text at this point: the question while
					// no answer exists, otherwise the current answer j.
					if (isQ && i != -1 && j == -1) {
						if (!"".equals(fileImg)) {
							myQAI.setQuestionImage(ImageIO.read(new File(fileImg)));					// Pregunta con imagen
						} else {
							myQAI.setQuestionError(imgError);											// Pregunta con error
						}
						myQAIExt.setAll(myQAI);
					} else if (j > -2 && makeA) {
						if (!"".equals(fileImg)) {
							myQAI.setAnswersImage(j, ImageIO.read(new File(fileImg)));					// Respuesta con imagen
						} else {
							myQAI.setAnswersError(j, imgError);											// Respuesta con error
						}
						myQAIExt.setAll(myQAI);
					}
				}
			} catch (final IOException e) {}
		}

		log(o, text);
		
		return null;
	}

	/**
	 * Log de depuración (deshabilitado).
	 * @param o Objecto para mostrar.
	 * @param text Texto para mostrar.
	 */
	private void log(final Object o, final String text) {
	}
	/*******************************************************
	 * Methods to get img with correct info.
	 *******************************************************
	 */
	/**
	 * Transforma imagenes WMF en JPGs lógicos.
	 * 
	 * @param wmfFile WMF asociado
	 * @return Path del resultado.
	 */
	private String getWmf(final String wmfFile) {

		// Every "wmf" in the path is replaced, not only the extension, so a directory containing
		// "wmf" changes too.
		final String svgFile = StringUtils.replace(wmfFile, "wmf", "svg");

		Main.main(new String[] { wmfFile, svgFile });

		if (isSvgOk(svgFile)) {
			// crear .jpg
			new org.apache.batik.apps.rasterizer.Main(
					new String[] { "-scriptSecurityOff", "-q", "0.99", "-m", "image/jpeg", svgFile }).execute();

			// Assumes the rasterizer wrote the JPEG beside the SVG with the same base name.
			return StringUtils.replace(svgFile, "svg", "jpg");
		}

		return "";
	}
	
	/**
	 * Transforma tipos de imagenes en JPG.
	 * 
	 * @param immFile imagen asociada
	 * @param tipoF extensión de la imagen (con punto)
	 * @return Path del resultado.
	 */
	private String getImm(final String immFile, final String tipoF) throws IOException {
		// The extension without its dot is replaced everywhere in the path with "jpg", for example
		// "/tmp/a_123.gif" becomes "/tmp/a_123.jpg".
		final String jpgFile = StringUtils.replace(immFile, tipoF.substring(1), "jpg");
		try {
			final IMOperation img = new IMOperation();
			// Alpha is removed and turned off before output because JPEG has no transparency.
			img.alpha("remove");
			img.alpha("off");
			img.addImage(immFile);
			img.addImage(jpgFile);
			final String myPath = UserData.getInstance().getDirectorioImageMagick();
			// The ImageMagick search path is set process-wide on every call, from the user's
			// configured directory.
			ProcessStarter.setGlobalSearchPath(myPath);
			final ConvertCmd convert = new ConvertCmd();
			convert.run(img);

			return jpgFile;
		} catch (final Exception e) {
			e.printStackTrace();
			throw new IOException(e.getLocalizedMessage());
		}
	}
	

	/**
	 * Función para determinar si el SVG tiene información.
	 * Un SVG que contiene {@code <g/>} se considera vacío.
	 * 
	 * @param svgFile SVG para comprobar.
	 * @return true si tiene imagen.
	 */
	private boolean isSvgOk(final String svgFile) {
		String line = null;
		final StringBuilder sb = new StringBuilder();
		FileReader fr;
		try {
			fr = new FileReader(svgFile);		// Busca en el archivo la cadena <g/>.
			BufferedReader br = new BufferedReader(fr);
			line = br.readLine();
			
			while (line != null) {
				// A "<g/>" anywhere marks the WMF conversion as empty, and the method returns
				// before the readers are closed.
				if (line.contains("<g/>")) {
					return false;
				}
				sb.append(line + "\n");
				line = br.readLine();
			}
			br.close();
			fr.close();

			// Salvar imagen sin "style=\"dominant-baseline: baseline;\" "
			final FileWriter fstream = new FileWriter(svgFile);
			final BufferedWriter outobj = new BufferedWriter(fstream);

			final String outStr = sb.toString();
			// The \Q...\E quoting makes the style attribute match literally; the file is rewritten
			// without it before rasterizing.
			outobj.write(outStr.replaceAll("\\Q style=\"dominant-baseline: baseline;\" \\E", " "));
			outobj.flush();
			outobj.close();
			fstream.close();

		} catch (final IOException e) {
			return false;
		}

		return true;
	}
}
