/*
 * Parte de los sustitutos de los lectores de hojas escaneadas tcap_tmk (TCapCoPy) y tcap_tmc
 * (TCapTmc), que no sirve ningún repositorio. Código propio: no reconoce marcas en la imagen, sino
 * que lee lo que hay marcado en cada hoja de un fichero de texto que la acompaña.
 */
package tcapcopy;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Lectura de una hoja escaneada. Junto a cada imagen (jpg, jpeg, png, bmp, gif, tif, tiff) de la
 * carpeta va un fichero de texto con el mismo nombre y la extensión {@code .txt} (UTF-8) con lo que
 * hay marcado en la hoja:
 *
 * <pre>
 * # comentario
 * identificador=12345
 * modelo=1
 * respuestas=ABCD-A(BC)?E
 * </pre>
 *
 * <ul>
 * <li>identificador: los dígitos marcados; {@code ?} en lugar de cada dígito que no se puede leer;
 * vacío si no hay ninguno marcado.</li>
 * <li>modelo: el número de modelo marcado; vacío o 0 si no hay ninguno.</li>
 * <li>respuestas: un carácter por pregunta, en orden: la letra marcada (A-E), {@code -} o un espacio
 * si está en blanco, {@code (BC)} si hay varias marcas y {@code ?} si la marca es dudosa (se
 * lee como blanco y se avisa).</li>
 * </ul>
 * Una imagen sin fichero de texto es una hoja que no se reconoce (por ejemplo, mal escaneada).
 */
public final class HojaEscaneada {

	private static final List<String> EXTENSIONES = List.of("jpg", "jpeg", "png", "bmp", "gif", "tif", "tiff");

	/** Imagen escaneada. */
	public final File imagen;

	/** Identificador leído ("" si no hay ninguno). */
	public String identificador = "";

	/** Modelo leído (0 si no hay ninguno). */
	public int modelo;

	/** Letras marcadas en cada pregunta ("" en blanco). */
	public final List<String> respuestas = new ArrayList<>();

	/** Preguntas (desde 1) con una marca dudosa. */
	public final List<Integer> dudosas = new ArrayList<>();

	/** false si la hoja no se reconoce (no tiene fichero de texto). */
	public boolean reconocida;

	private HojaEscaneada(final File imagen) {
		this.imagen = imagen;
	}

	/** Imágenes de la carpeta, por orden de nombre, leídas con su fichero de texto. */
	public static List<HojaEscaneada> leerCarpeta(final String carpeta) throws IOException {
		final File[] ficheros = new File(carpeta).listFiles(f -> f.isFile() && EXTENSIONES.contains(extension(f)));
		if (ficheros == null) {
			throw new IllegalArgumentException("No existe la carpeta " + carpeta);
		}
		Arrays.sort(ficheros);
		final List<HojaEscaneada> hojas = new ArrayList<>();
		for (final File fichero : ficheros) {
			hojas.add(leer(fichero));
		}
		return hojas;
	}

	/** Lee la hoja de una imagen. */
	public static HojaEscaneada leer(final File imagen) throws IOException {
		final HojaEscaneada hoja = new HojaEscaneada(imagen);
		final String nombre = imagen.getName();
		final File texto = new File(imagen.getParentFile(), nombre.substring(0, nombre.lastIndexOf('.')) + ".txt");
		if (!texto.isFile()) {
			return hoja;
		}
		hoja.reconocida = true;
		for (final String linea : Files.readAllLines(texto.toPath(), StandardCharsets.UTF_8)) {
			final int igual = linea.indexOf('=');
			if (linea.startsWith("#") || igual < 0) {
				continue;
			}
			final String valor = linea.substring(igual + 1);
			switch (linea.substring(0, igual).trim().toLowerCase(Locale.ROOT)) {
				case "identificador" -> hoja.identificador = valor.trim();
				case "modelo" -> hoja.modelo = valor.isBlank() ? 0 : Integer.parseInt(valor.trim());
				case "respuestas" -> hoja.leerRespuestas(valor);
				default -> throw new IllegalArgumentException("Clave desconocida en " + texto + ": " + linea);
			}
		}
		return hoja;
	}

	private void leerRespuestas(final String valor) {
		for (int i = 0; i < valor.length(); i++) {
			final char c = Character.toUpperCase(valor.charAt(i));
			if (c == '(') {
				final int cierre = valor.indexOf(')', i);
				if (cierre < 0) {
					throw new IllegalArgumentException("Falta ')' en las respuestas: " + valor);
				}
				respuestas.add(valor.substring(i + 1, cierre).toUpperCase(Locale.ROOT));
				i = cierre;
			} else if (c == '?') {
				dudosas.add(respuestas.size() + 1);
				respuestas.add("");
			} else {
				respuestas.add(c >= 'A' && c <= 'E' ? String.valueOf(c) : "");
			}
		}
	}

	/** Letras marcadas en la pregunta (desde 0) que están entre las letras de la hoja. */
	public String respuesta(final int pregunta, final String letras) {
		if (pregunta >= respuestas.size()) {
			return "";
		}
		final StringBuilder marcadas = new StringBuilder();
		for (final char c : respuestas.get(pregunta).toCharArray()) {
			if (letras.indexOf(c) >= 0) {
				marcadas.append(c);
			}
		}
		return marcadas.toString();
	}

	private static String extension(final File fichero) {
		final String nombre = fichero.getName();
		return nombre.substring(nombre.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
	}
}
