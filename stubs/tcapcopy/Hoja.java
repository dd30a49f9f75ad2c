/*
 * Parte de los sustitutos de los programas externos image_logo, tcapco_as e image_body (carpeta
 * TCapCoPy), que no sirve ningún repositorio. Código propio: geometría común de las hojas de
 * respuestas de sustitución (A4 a 300 ppp), el dibujo de la rejilla de respuestas y la lectura de
 * los argumentos y de las imágenes.
 */
package tcapcopy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Medidas y dibujo de las hojas de sustitución. La hoja mide 2480 x 3508 píxeles (A4 a 300 ppp),
 * como suponen las posiciones fijas del programa (cabecera en x = 480, código de barras en
 * (1500, 650), nombre en (1220, 480)).
 */
public final class Hoja {

	/** Ancho de la hoja. */
	public static final int ANCHO = 2480;

	/** Alto de la hoja. */
	public static final int ALTO = 3508;

	/** Zona de las respuestas: la misma en todas las plantillas, la que rehace tcapco_as. */
	public static final Rectangle RESPUESTAS = new Rectangle(120, 1200, 2240, 2150);

	/** Alto de la fila de las letras encima de cada columna de respuestas. */
	private static final int CABECERA_COLUMNA = 70;

	private Hoja() {
	}

	/**
	 * Argumentos "--opcion valor" y modificadores sin valor ("--font_bold", "--no-text_centered").
	 *
	 * @param args argumentos del programa
	 * @param modificadores opciones que no llevan valor
	 * @return opción (sin los guiones) y valor; los modificadores valen "true"
	 */
	public static Map<String, String> leerArgumentos(final String[] args, final String... modificadores) {
		final Map<String, String> opciones = new HashMap<>();
		for (int i = 0; i < args.length; i++) {
			if (!args[i].startsWith("--")) {
				throw new IllegalArgumentException("Argumento inesperado: " + args[i]);
			}
			final String nombre = args[i].substring(2);
			if (java.util.Arrays.asList(modificadores).contains(nombre)) {
				opciones.put(nombre, "true");
			} else if (i + 1 < args.length) {
				opciones.put(nombre, args[++i]);
			} else {
				throw new IllegalArgumentException("Falta el valor de --" + nombre);
			}
		}
		return opciones;
	}

	/** Valor obligatorio de una opción. */
	public static String requerido(final Map<String, String> opciones, final String nombre) {
		final String valor = opciones.get(nombre);
		if (valor == null || valor.isBlank()) {
			throw new IllegalArgumentException("Falta --" + nombre);
		}
		return valor;
	}

	/** Valor entero de una opción, o el valor por defecto si no está. */
	public static int entero(final Map<String, String> opciones, final String nombre, final int defecto) {
		final String valor = opciones.get(nombre);
		return valor == null || valor.isBlank() ? defecto : Integer.parseInt(valor.trim());
	}

	/** Lee una imagen y la devuelve en RGB para poder pintar en color sobre ella. */
	public static BufferedImage leer(final String fichero) throws IOException {
		final BufferedImage original = ImageIO.read(new File(fichero));
		if (original == null) {
			throw new IOException("No es una imagen: " + fichero);
		}
		final BufferedImage rgb = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = rgb.createGraphics();
		g.drawImage(original, 0, 0, Color.WHITE, null);
		g.dispose();
		return rgb;
	}

	/**
	 * Lee la plantilla como página de la hoja: si no mide {@link #ANCHO} de ancho (las plantillas
	 * provisionales están a 150 ppp), se escala a ese ancho.
	 */
	public static BufferedImage leerPagina(final String fichero) throws IOException {
		final BufferedImage imagen = leer(fichero);
		if (imagen.getWidth() == ANCHO) {
			return imagen;
		}
		final BufferedImage pagina = new BufferedImage(ANCHO, imagen.getHeight() * ANCHO / imagen.getWidth(), BufferedImage.TYPE_INT_RGB);
		final Graphics2D g = pagina.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawImage(imagen, 0, 0, pagina.getWidth(), pagina.getHeight(), null);
		g.dispose();
		return pagina;
	}

	/** Escribe la imagen con el formato que dice la extensión del fichero (jpg si no la tiene). */
	public static void escribir(final BufferedImage imagen, final String fichero) throws IOException {
		escribir(imagen, fichero, 0.75f);
	}

	/**
	 * Escribe la imagen con el formato que dice la extensión del fichero (jpg si no la tiene), en
	 * JPEG con esa calidad (0 a 1).
	 */
	public static void escribir(final BufferedImage imagen, final String fichero, final float calidad) throws IOException {
		final String nombre = new File(fichero).getName().toLowerCase(Locale.ROOT);
		final String formato = nombre.endsWith(".png") ? "png" : nombre.endsWith(".bmp") ? "bmp" : "jpg";
		if (formato.equals("jpg")) {
			final ImageWriter escritor = ImageIO.getImageWritersByFormatName("jpg").next();
			final ImageWriteParam parametros = escritor.getDefaultWriteParam();
			parametros.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			parametros.setCompressionQuality(calidad);
			Files.deleteIfExists(Path.of(fichero));
			try (ImageOutputStream salida = ImageIO.createImageOutputStream(new File(fichero))) {
				if (salida == null) {
					throw new IOException("No se puede escribir " + fichero);
				}
				escritor.setOutput(salida);
				escritor.write(null, new IIOImage(imagen, null, null), parametros);
			} finally {
				escritor.dispose();
			}
		} else if (!ImageIO.write(imagen, formato, new File(fichero))) {
			throw new IOException("No se puede escribir " + fichero);
		}
	}

	/** Gráficos con suavizado, listos para dibujar. */
	public static Graphics2D graficos(final BufferedImage imagen) {
		final Graphics2D g = imagen.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		return g;
	}

	/**
	 * Dibuja la rejilla de respuestas dentro de la zona: columnas de preguntas numeradas con una
	 * burbuja por respuesta (A, B, C...), las letras encima de cada columna y las marcas de
	 * referencia en las esquinas de la zona.
	 *
	 * @param g gráficos de la hoja
	 * @param zona zona de las respuestas
	 * @param preguntas número total de preguntas
	 * @param respuestas respuestas por pregunta (1 a 26)
	 * @param columnas número de columnas
	 * @param preguntasColumna preguntas en cada columna
	 */
	public static void dibujarRespuestas(final Graphics2D g, final Rectangle zona, final int preguntas, final int respuestas,
			final int columnas, final int preguntasColumna) {
		if (preguntas <= 0 || respuestas <= 0 || respuestas > 26 || columnas <= 0 || preguntasColumna <= 0) {
			throw new IllegalArgumentException("Medidas de la hoja incorrectas: " + preguntas + " preguntas, " + respuestas
					+ " respuestas, " + columnas + " columnas, " + preguntasColumna + " preguntas por columna");
		}
		g.setColor(Color.WHITE);
		g.fillRect(zona.x - 70, zona.y - 70, zona.width + 140, zona.height + 140);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(4));
		g.drawRect(zona.x, zona.y, zona.width, zona.height);
		marcas(g, zona);

		final int anchoColumna = zona.width / columnas;
		final int altoFila = Math.min(110, (zona.height - CABECERA_COLUMNA - 20) / preguntasColumna);
		final int numero = 100;
		final int paso = Math.min(110, (anchoColumna - numero - 20) / respuestas);
		final int diametro = Math.max(12, Math.min(altoFila * 6 / 10, paso * 8 / 10));
		final Font fuenteNumero = new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(40, altoFila / 2)));
		final Font fuenteLetra = new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(10, diametro * 55 / 100));
		final String letras = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

		for (int c = 0; c < columnas; c++) {
			final int x0 = zona.x + c * anchoColumna;
			if (c > 0) {
				g.setColor(Color.LIGHT_GRAY);
				g.setStroke(new BasicStroke(2));
				g.drawLine(x0, zona.y + 10, x0, zona.y + zona.height - 10);
			}
			final int primera = c * preguntasColumna + 1;
			if (primera > preguntas) {
				continue;
			}
			// letras encima de la columna
			g.setColor(Color.BLACK);
			g.setFont(fuenteNumero);
			for (int r = 0; r < respuestas; r++) {
				centrar(g, String.valueOf(letras.charAt(r)), x0 + numero + r * paso + paso / 2, zona.y + CABECERA_COLUMNA / 2 + 10);
			}
			for (int f = 0; f < preguntasColumna; f++) {
				final int pregunta = primera + f;
				if (pregunta > preguntas) {
					break;
				}
				final int yc = zona.y + CABECERA_COLUMNA + 10 + f * altoFila + altoFila / 2;
				g.setColor(Color.BLACK);
				g.setFont(fuenteNumero);
				final FontMetrics fm = g.getFontMetrics();
				final String texto = String.valueOf(pregunta);
				g.drawString(texto, x0 + numero - 15 - fm.stringWidth(texto), yc + fm.getAscent() / 2 - 2);
				for (int r = 0; r < respuestas; r++) {
					final int xc = x0 + numero + r * paso + paso / 2;
					burbuja(g, xc, yc, diametro, String.valueOf(letras.charAt(r)), fuenteLetra);
				}
			}
		}
	}

	/** Burbuja con su letra en gris claro. */
	public static void burbuja(final Graphics2D g, final int xc, final int yc, final int diametro, final String letra,
			final Font fuente) {
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3));
		g.drawOval(xc - diametro / 2, yc - diametro / 2, diametro, diametro);
		g.setColor(Color.GRAY);
		g.setFont(fuente);
		centrar(g, letra, xc, yc);
	}

	/** Texto centrado en el punto. */
	public static void centrar(final Graphics2D g, final String texto, final int xc, final int yc) {
		final FontMetrics fm = g.getFontMetrics();
		g.drawString(texto, xc - fm.stringWidth(texto) / 2, yc + (fm.getAscent() - fm.getDescent()) / 2);
	}

	/** Cuadrados negros de referencia fuera de las esquinas de la zona. */
	private static void marcas(final Graphics2D g, final Rectangle zona) {
		final int lado = 40;
		g.setColor(Color.BLACK);
		g.fillRect(zona.x - lado - 10, zona.y - lado - 10, lado, lado);
		g.fillRect(zona.x + zona.width + 10, zona.y - lado - 10, lado, lado);
		g.fillRect(zona.x - lado - 10, zona.y + zona.height + 10, lado, lado);
		g.fillRect(zona.x + zona.width + 10, zona.y + zona.height + 10, lado, lado);
	}

	/**
	 * Ejecuta el programa y termina con 0 si todo va bien, 2 si los argumentos no son correctos y 1
	 * si falla la lectura o la escritura.
	 */
	public static void ejecutar(final String programa, final Programa accion, final String[] args) {
		try {
			accion.run(args);
			System.exit(0);
		} catch (final IllegalArgumentException e) {
			System.err.println(programa + ": " + e.getMessage());
			System.exit(2);
		} catch (final Exception e) {
			System.err.println(programa + ": " + e);
			System.exit(1);
		}
	}

	/** Cuerpo de un programa. */
	@FunctionalInterface
	public interface Programa {
		void run(String[] args) throws Exception;
	}
}
