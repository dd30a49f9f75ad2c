/*
 * Sustituye al programa externo tcapco_as (TCapCoPy/tcapco_as.bin), que no sirve ningún
 * repositorio. Código propio con Java2D: rehace la zona de respuestas de la hoja con el número de
 * preguntas, respuestas y columnas pedido (hoja dinámica). Lo arranca stubs/TCapCoPy/tcapco_as.bin
 * con los argumentos de ExSheetParams.
 */
package tcapcopy;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Map;

/**
 * Hoja dinámica: {@code --infile hoja --outfile hoja --q_total preguntas --answers respuestas
 * --containers columnas --q_xc preguntasPorColumna}. La entrada y la salida pueden ser el mismo
 * fichero. Las preguntas deben caber en las columnas.
 */
public final class TCapAs {

	private TCapAs() {
	}

	public static void main(final String[] args) {
		Hoja.ejecutar("tcapco_as", TCapAs::run, args);
	}

	private static void run(final String[] args) throws Exception {
		final Map<String, String> o = Hoja.leerArgumentos(args);
		final String entrada = Hoja.requerido(o, "infile");
		final String salida = Hoja.requerido(o, "outfile");
		final int preguntas = Hoja.entero(o, "q_total", 100);
		final int respuestas = Hoja.entero(o, "answers", 4);
		final int columnas = Hoja.entero(o, "containers", 5);
		final int porColumna = Hoja.entero(o, "q_xc", 20);
		if (preguntas > columnas * porColumna) {
			throw new IllegalArgumentException(preguntas + " preguntas no caben en " + columnas + " columnas de " + porColumna);
		}
		final BufferedImage hoja = Hoja.leer(entrada);
		final Graphics2D g = Hoja.graficos(hoja);
		Hoja.dibujarRespuestas(g, Hoja.RESPUESTAS, preguntas, respuestas, columnas, porColumna);
		g.dispose();
		Hoja.escribir(hoja, salida);
	}
}
