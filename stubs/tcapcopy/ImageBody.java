/*
 * Sustituye al programa externo image_body (TCapCoPy/image_body.bin), que no sirve ningún
 * repositorio. Código propio: pinta un texto HTML (con su hoja de estilos) en un recuadro de la
 * hoja con el visor HTML de Swing. Lo arranca stubs/TCapCoPy/image_body.bin con los argumentos de
 * ExBodyParams.
 */
package tcapcopy;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Cuerpo de la hoja: {@code --infile hoja --outfile hoja --html html --css css --x --y --width
 * --height}. html y css son el texto o el nombre de un fichero que lo contiene; el recuadro se
 * borra antes de pintar.
 */
public final class ImageBody {

	private ImageBody() {
	}

	public static void main(final String[] args) {
		Hoja.ejecutar("image_body", ImageBody::run, args);
	}

	private static void run(final String[] args) throws Exception {
		final Map<String, String> o = Hoja.leerArgumentos(args);
		final String entrada = Hoja.requerido(o, "infile");
		final String salida = Hoja.requerido(o, "outfile");
		final int x = Hoja.entero(o, "x", 100);
		final int y = Hoja.entero(o, "y", 1400);
		final int ancho = Hoja.entero(o, "width", 1920);
		final int alto = Hoja.entero(o, "height", 1940);
		final BufferedImage hoja = Hoja.leer(entrada);

		final HTMLEditorKit kit = new HTMLEditorKit();
		final String css = contenido(o.get("css"));
		if (!css.isBlank()) {
			kit.getStyleSheet().addRule(css);
		}
		final JEditorPane visor = new JEditorPane();
		visor.setEditorKit(kit);
		visor.setText(contenido(o.get("html")));
		visor.setBackground(Color.WHITE);
		visor.setSize(ancho, alto);

		final Graphics2D g = Hoja.graficos(hoja);
		g.setColor(Color.WHITE);
		g.fillRect(x, y, ancho, alto);
		g.translate(x, y);
		g.setClip(0, 0, ancho, alto);
		visor.print(g);
		g.dispose();
		Hoja.escribir(hoja, salida);
	}

	/** El texto, o lo que contiene el fichero de ese nombre. */
	private static String contenido(final String valor) throws Exception {
		if (valor == null) {
			return "";
		}
		final Path fichero = Path.of(valor);
		return !valor.isBlank() && Files.isRegularFile(fichero) ? Files.readString(fichero, StandardCharsets.UTF_8) : valor;
	}
}
