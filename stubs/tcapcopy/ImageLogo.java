/*
 * Sustituye al programa externo image_logo (TCapCoPy/image_logo.bin), que no sirve ningún
 * repositorio. Código propio con Java2D: pone el logotipo y los dos textos de la cabecera sobre la
 * plantilla. Lo arranca stubs/TCapCoPy/image_logo.bin con los argumentos de ExLogoParams.
 */
package tcapcopy;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Cabecera de la hoja: {@code --infile plantilla --outfile hoja [--logo_file logo] --x_logo --y_logo
 * --w_logo --h_logo} (caja del logotipo, que se escala sin deformarlo) y, para cada texto,
 * {@code --font --font_size --font_color "(r, g, b)" --text --x --y [--font_bold] [--font_italic]
 * [--no-text_centered]} (el segundo con el sufijo 2). (x, y) es la esquina superior izquierda del
 * texto; centrado, el texto se centra entre x y el margen derecho de la hoja.
 */
public final class ImageLogo {

	private ImageLogo() {
	}

	public static void main(final String[] args) {
		Hoja.ejecutar("image_logo", ImageLogo::run, args);
	}

	private static void run(final String[] args) throws Exception {
		final Map<String, String> o = Hoja.leerArgumentos(args, "font_bold", "font_italic", "no-text_centered", "font2_bold",
				"font2_italic", "no-text2_centered");
		final String entrada = Hoja.requerido(o, "infile");
		final String salida = Hoja.requerido(o, "outfile");
		final BufferedImage hoja = Hoja.leerPagina(entrada);
		final Graphics2D g = Hoja.graficos(hoja);

		final String logo = o.get("logo_file");
		if (logo != null && !logo.isBlank()) {
			final Image imagen = ImageIO.read(new File(logo));
			if (imagen == null) {
				throw new IllegalArgumentException("No se puede leer el logotipo " + logo);
			}
			final int w = Hoja.entero(o, "w_logo", 250);
			final int h = Hoja.entero(o, "h_logo", 250);
			final double escala = Math.min((double) w / imagen.getWidth(null), (double) h / imagen.getHeight(null));
			final int ancho = (int) Math.round(imagen.getWidth(null) * escala);
			final int alto = (int) Math.round(imagen.getHeight(null) * escala);
			g.drawImage(imagen, Hoja.entero(o, "x_logo", 80) + (w - ancho) / 2, Hoja.entero(o, "y_logo", 50) + (h - alto) / 2, ancho,
					alto, null);
		}
		final int margen = hoja.getWidth() - Hoja.entero(o, "x_logo", 80);
		texto(g, o, "", margen);
		texto(g, o, "2", margen);
		g.dispose();
		Hoja.escribir(hoja, salida);
	}

	/** Dibuja el texto con las opciones de sufijo dado ("" o "2"). */
	private static void texto(final Graphics2D g, final Map<String, String> o, final String sufijo, final int margen) {
		final String texto = o.get("text" + sufijo);
		if (texto == null || texto.isBlank()) {
			return;
		}
		final int estilo = (o.containsKey("font" + sufijo + "_bold") ? Font.BOLD : Font.PLAIN)
				| (o.containsKey("font" + sufijo + "_italic") ? Font.ITALIC : Font.PLAIN);
		g.setFont(new Font(o.getOrDefault("font" + sufijo, Font.SANS_SERIF), estilo, Hoja.entero(o, "font" + sufijo + "_size", 50)));
		g.setColor(color(o.getOrDefault("font" + sufijo + "_color", "(0, 0, 0)")));
		final FontMetrics fm = g.getFontMetrics();
		int x = Hoja.entero(o, "x" + sufijo, 270);
		if (!o.containsKey("no-text" + sufijo + "_centered")) {
			x = Math.max(x, x + (margen - x - fm.stringWidth(texto)) / 2);
		}
		g.drawString(texto, x, Hoja.entero(o, "y" + sufijo, 10) + fm.getAscent());
	}

	/** Color escrito como "(r, g, b)". */
	private static Color color(final String texto) {
		final String[] partes = texto.replaceAll("[()\\s]", "").split(",");
		if (partes.length != 3) {
			throw new IllegalArgumentException("Color incorrecto: " + texto);
		}
		return new Color(Integer.parseInt(partes[0]), Integer.parseInt(partes[1]), Integer.parseInt(partes[2]));
	}
}
