/*
 * Parte de los sustitutos de TCapCoPy. Código propio: dibuja las plantillas provisionales de las
 * hojas (src/main/resources/img/plantillas/es/*.jpg) en lugar de las plantillas impresas del
 * producto, que son arte que no está en el repositorio. Se ejecutó una vez para crear esas
 * imágenes; se vuelve a ejecutar solo para rehacerlas.
 */
package tcapcopy;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Plantillas en español: las hojas de respuestas HR_&lt;preguntas&gt;x&lt;respuestas&gt;_DI y _CODIGO_BARRAS
 * (con la rejilla de respuestas ya impresa) y la hoja de identificación HI. La cabecera (arriba,
 * hasta y = 340) queda en blanco para image_logo. Se guardan a 150 ppp (1240 x 1754) para que
 * ocupen poco; las medidas de este código son las de la hoja a 300 ppp.
 * <p>
 * Uso: {@code java tcapcopy.Plantillas <carpeta de salida>}
 */
public final class Plantillas {

	/** Nombre, preguntas, respuestas, columnas y preguntas por columna de cada hoja de respuestas. */
	private static final Object[][] HOJAS = {
		{ "HR_140x2", 140, 2, 7, 20 }, { "HR_176x2", 176, 2, 8, 22 },
		{ "HR_120x3", 120, 3, 6, 20 }, { "HR_154x3", 154, 3, 7, 22 },
		{ "HR_100x4", 100, 4, 5, 20 }, { "HR_132x4", 132, 4, 6, 22 },
		{ "HR_80x5", 80, 5, 4, 20 }, { "HR_110x5", 110, 5, 5, 22 } };

	/** Calidad JPEG: baja, para que las plantillas ocupen poco en el repositorio. */
	private static final float CALIDAD = 0.4f;

	private Plantillas() {
	}

	public static void main(final String[] args) throws Exception {
		final Path carpeta = Path.of(args.length > 0 ? args[0] : "src/main/resources/img/plantillas/es");
		Files.createDirectories(carpeta);
		for (final Object[] h : HOJAS) {
			for (final String id : new String[] { "DI", "CODIGO_BARRAS" }) {
				final String nombre = h[0] + "_" + id;
				final BufferedImage hoja = nueva();
				final Graphics2D g = graficos(hoja);
				nombre(g);
				if (id.equals("DI")) {
					identificador(g);
				} else {
					codigoBarras(g, 1450, 600);
				}
				modelo(g, id.equals("DI") ? 1200 : 140, 700);
				Hoja.dibujarRespuestas(g, Hoja.RESPUESTAS, (Integer) h[1], (Integer) h[2], (Integer) h[3], (Integer) h[4]);
				pie(g, nombre);
				g.dispose();
				Hoja.escribir(hoja, carpeta.resolve(nombre + ".jpg").toString(), CALIDAD);
			}
		}
		final BufferedImage hoja = nueva();
		final Graphics2D g = graficos(hoja);
		nombre(g);
		codigoBarras(g, 270, 750);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3));
		g.drawRect(250, 1350, Hoja.ANCHO - 500, Hoja.ALTO - 1510);
		texto(g, "Instrucciones", 250, 1330, 40, Font.BOLD);
		pie(g, "HI");
		g.dispose();
		Hoja.escribir(hoja, carpeta.resolve("HI.jpg").toString(), CALIDAD);
	}

	/** Gráficos de la plantilla con las medidas de la hoja a 300 ppp. */
	private static Graphics2D graficos(final BufferedImage hoja) {
		final Graphics2D g = Hoja.graficos(hoja);
		g.scale(0.5, 0.5);
		return g;
	}

	/** Plantilla en blanco a 150 ppp (image_logo la lleva a 300 ppp), con la raya de la cabecera. */
	private static BufferedImage nueva() {
		final BufferedImage hoja = new BufferedImage(Hoja.ANCHO / 2, Hoja.ALTO / 2, BufferedImage.TYPE_BYTE_GRAY);
		final Graphics2D g = hoja.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, hoja.getWidth(), hoja.getHeight());
		g.scale(0.5, 0.5);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3));
		g.drawLine(80, 340, Hoja.ANCHO - 80, 340);
		g.dispose();
		return hoja;
	}

	/** Línea del nombre; el nombre del alumno se escribe en (1220, 480). */
	private static void nombre(final Graphics2D g) {
		texto(g, "Apellidos y nombre:", 700, 480, 44, Font.BOLD);
		g.setStroke(new BasicStroke(2));
		g.drawLine(1200, 500, Hoja.ANCHO - 120, 500);
	}

	/** Identificador del alumno: ocho cifras con casillas para escribirlas y burbujas del 0 al 9. */
	private static void identificador(final Graphics2D g) {
		final int x0 = 140;
		final int y0 = 600;
		final int paso = 80;
		texto(g, "Identificador", x0, y0 - 30, 40, Font.BOLD);
		final Font letra = new Font(Font.SANS_SERIF, Font.PLAIN, 26);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3));
		for (int c = 0; c < 8; c++) {
			g.drawRect(x0 + c * paso, y0, paso - 10, 60);
			for (int d = 0; d < 10; d++) {
				Hoja.burbuja(g, x0 + c * paso + (paso - 10) / 2, y0 + 110 + d * 42, 36, String.valueOf(d), letra);
			}
		}
	}

	/** Recuadro donde se imprime el código de barras del alumno. */
	private static void codigoBarras(final Graphics2D g, final int x, final int y) {
		texto(g, "Código de barras", x, y - 20, 36, Font.BOLD);
		g.setColor(Color.BLACK);
		g.setStroke(new BasicStroke(3, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 20, 12 }, 0));
		g.drawRect(x, y, 900, 300);
	}

	/** Modelo de examen: burbujas del 1 al 4. */
	private static void modelo(final Graphics2D g, final int x, final int y) {
		texto(g, "Modelo", x, y, 40, Font.BOLD);
		final Font letra = new Font(Font.SANS_SERIF, Font.PLAIN, 30);
		for (int m = 1; m <= 4; m++) {
			Hoja.burbuja(g, x + 200 + m * 90, y - 14, 56, String.valueOf(m), letra);
		}
	}

	private static void pie(final Graphics2D g, final String nombre) {
		texto(g, "TCap - plantilla provisional " + nombre + " - rellene las burbujas con bolígrafo negro o azul", 120,
				Hoja.ALTO - 60, 30, Font.PLAIN);
	}

	private static void texto(final Graphics2D g, final String texto, final int x, final int y, final int tamano, final int estilo) {
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, estilo, tamano));
		g.drawString(texto, x, y);
	}
}
