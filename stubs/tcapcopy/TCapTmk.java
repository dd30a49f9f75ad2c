/*
 * Sustituye al lector de hojas escaneadas tcap_tmk (TCapCoPy/tcap_tmk.bin), que no sirve ningún
 * repositorio. Código propio: no reconoce marcas en las imágenes; lee lo marcado en cada hoja del
 * fichero de texto que la acompaña (formato en HojaEscaneada) y escribe los ficheros que leen
 * RunTCapCo.getResultFrom1Csv y DatosProceso.cargar. Lo arranca stubs/TCapCoPy/tcap_tmk.bin con los
 * argumentos de ExParams.
 */
package tcapcopy;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/**
 * Lectura de la carpeta {@code --exam_dir}:
 * <ul>
 * <li>{@code <exam_corr>/resxall.csv}: cabecera y, por cada hoja reconocida, una fila por pregunta
 * (hasta {@code --max_questions}) {@code identificador;modelo;fichero;pregunta;letras}, con las
 * filas de una hoja seguidas. No se escribe si no se reconoce ninguna hoja.</li>
 * <li>{@code <exam_color>/<identificador>.png}: la imagen de la hoja corregida (aquí, la escaneada
 * en PNG).</li>
 * <li>{@code <exam_fail>.csv}: cabecera y una fila {@code fichero;detalle;;;mensaje} por hoja no
 * reconocida ("Rectángulo erróneo") o con marcas dudosas ("Respuestas dudosas", detalle
 * {@code [pregunta, letras] ...}).</li>
 * </ul>
 * Solo cuentan las letras de {@code --answer_letters}. Las demás opciones de ExParams (umbrales,
 * columnas, tipo de hoja) se aceptan y no se usan.
 */
public final class TCapTmk {

	private TCapTmk() {
	}

	public static void main(final String[] args) {
		Hoja.ejecutar("tcap_tmk", TCapTmk::run, args);
	}

	private static void run(final String[] args) throws Exception {
		final Map<String, String> o = Hoja.leerArgumentos(args, "is_multi", "is_ps", "is_ps_is", "is_80", "is_100", "is_120",
				"is_pos_new", "no-is_di_result2");
		final String carpeta = Hoja.requerido(o, "exam_dir");
		final File resultados = new File(Hoja.requerido(o, "exam_corr"));
		final File corregidas = new File(Hoja.requerido(o, "exam_color"));
		final File fallos = new File(Hoja.requerido(o, "exam_fail") + ".csv");
		final int preguntas = Hoja.entero(o, "max_questions", 100);
		final String letras = o.getOrDefault("answer_letters", "ABCD");
		final File csv = new File(resultados, "resxall.csv");

		resultados.mkdirs();
		corregidas.mkdirs();
		Files.deleteIfExists(csv.toPath());
		Files.deleteIfExists(fallos.toPath());

		int reconocidas = 0;
		try (PrintWriter filas = new PrintWriter(new File(resultados, "resxall.tmp"), StandardCharsets.UTF_8);
				PrintWriter errores = new PrintWriter(fallos, StandardCharsets.UTF_8)) {
			filas.println("identificador;modelo;fichero;pregunta;respuesta");
			errores.println("fichero;detalle;columna;fila;mensaje");
			for (final HojaEscaneada hoja : HojaEscaneada.leerCarpeta(carpeta)) {
				if (!hoja.reconocida) {
					errores.println(hoja.imagen.getPath() + ";;;;Rectángulo erróneo: no se reconoce la hoja");
					continue;
				}
				reconocidas++;
				final String modelo = hoja.modelo == 0 ? "" : String.valueOf(hoja.modelo);
				for (int i = 0; i < preguntas; i++) {
					filas.println(hoja.identificador + ";" + modelo + ";" + hoja.imagen.getName() + ";" + (i + 1) + ";"
							+ hoja.respuesta(i, letras));
				}
				if (!hoja.dudosas.isEmpty()) {
					final StringBuilder detalle = new StringBuilder();
					hoja.dudosas.forEach(p -> detalle.append('[').append(p).append(", ?] "));
					errores.println(hoja.imagen.getPath() + ";" + detalle.toString().trim() + ";;;Respuestas dudosas");
				}
				corregida(hoja, new File(corregidas, hoja.identificador + ".png"));
			}
		}
		final File tmp = new File(resultados, "resxall.tmp");
		if (reconocidas > 0) {
			Files.move(tmp.toPath(), csv.toPath());
		} else {
			Files.delete(tmp.toPath());
		}
		System.out.println("tcap_tmk: " + reconocidas + " hojas leídas de " + carpeta);
	}

	/**
	 * Guarda la imagen de la hoja corregida, reducida a 992 píxeles de ancho como las que guarda el
	 * programa; una imagen que no se puede leer no la tiene.
	 */
	private static void corregida(final HojaEscaneada hoja, final File destino) {
		try {
			final BufferedImage imagen = Hoja.leer(hoja.imagen.getPath());
			final int ancho = Math.min(992, imagen.getWidth());
			final int alto = imagen.getHeight() * ancho / imagen.getWidth();
			final BufferedImage reducida = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
			final Graphics2D g = Hoja.graficos(reducida);
			g.drawImage(imagen, 0, 0, ancho, alto, null);
			g.dispose();
			Hoja.escribir(reducida, destino.getPath());
		} catch (final IOException e) {
			System.err.println("tcap_tmk: " + e.getMessage());
		}
	}
}
