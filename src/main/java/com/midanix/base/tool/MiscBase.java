package com.midanix.base.tool;

import static com.midanix.base.aspect.AplLogger.LOG;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

/**
 * Métodos estáticos de uso general de la biblioteca base. No depende de la biblioteca de
 * componentes: los números y las fechas siguen el idioma por defecto de la máquina virtual.
 */
public final class MiscBase {

	/** Patrón de las fechas. */
	private static final String DATE_FORMAT = "dd/MM/yyyy";

	/** Formato por defecto de las imágenes que se convierten en bytes. */
	private static final String IMAGE_FORMAT = "jpg";

	/** Letras de control del DNI, por el resto de dividir el número entre 23. */
	private static final String DNI_LETTERS = "TRWAGMYFPDXBNJZSQVHLCKE";

	/** Marcas {n} de una cadena con parámetros. */
	private static final Pattern PARAM = Pattern.compile("\\{(\\d+)\\}");

	/** Dirección de correo: usuario@dominio.tld */
	private static final Pattern EMAIL = Pattern.compile(
			"^[\\w!#$%&'*+/=?^`{|}~-]+(\\.[\\w!#$%&'*+/=?^`{|}~-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}$");

	/** Filas por página en las búsquedas; 0 si no se pagina. */
	private static int paging;

	private MiscBase() {
	}

	/**
	 * Compara dos objetos admitiendo nulos: dos nulos son iguales.
	 *
	 * @param first primer objeto
	 * @param second segundo objeto
	 * @return true si son iguales
	 */
	public static boolean equals(final Object first, final Object second) {
		return first == second || first != null && first.equals(second);
	}

	/**
	 * Compara un valor con varios candidatos admitiendo nulos.
	 *
	 * @param value valor a comparar
	 * @param any true si basta con que sea igual a alguno de los candidatos, false si debe ser
	 *            igual a todos
	 * @param candidates candidatos
	 * @return el resultado de la comparación
	 */
	public static boolean equals(final Object value, final boolean any, final Object... candidates) {
		if (candidates == null) {
			return equals(value, (Object) null);
		}
		for (final Object candidate : candidates) {
			if (equals(value, candidate) == any) {
				return any;
			}
		}
		return !any;
	}

	/**
	 * Compara dos valores admitiendo nulos; un nulo va antes que cualquier valor.
	 *
	 * @param first primer valor
	 * @param second segundo valor
	 * @return negativo, cero o positivo según el primero sea menor, igual o mayor
	 */
	public static <T extends Comparable<? super T>> int compare(final T first, final T second) {
		if (first == second) {
			return 0;
		}
		if (first == null) {
			return -1;
		}
		if (second == null) {
			return 1;
		}
		return first.compareTo(second);
	}

	/**
	 * Concatena todos los objetos recibidos.
	 *
	 * @param args objetos a concatenar
	 * @return la cadena resultante
	 */
	public static String buildString(final Object... args) {
		final StringBuilder builder = new StringBuilder();
		for (final Object arg : args) {
			builder.append(arg);
		}
		return builder.toString();
	}

	/**
	 * Sustituye en un patrón las marcas {0}, {1}... por los parámetros de la misma posición. Las
	 * marcas sin parámetro se dejan tal cual y los valores sustituidos no se vuelven a procesar.
	 *
	 * @param pattern cadena con las marcas
	 * @param args valores de las marcas
	 * @return la cadena resultante
	 */
	public static String buildParamString(final String pattern, final Object... args) {
		if (pattern == null) {
			return null;
		}
		final Matcher matcher = PARAM.matcher(pattern);
		final StringBuilder builder = new StringBuilder();
		while (matcher.find()) {
			final int index = Integer.parseInt(matcher.group(1));
			final String value = args != null && index < args.length ? String.valueOf(args[index]) : matcher.group();
			matcher.appendReplacement(builder, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(builder);
		return builder.toString();
	}

	/**
	 * Pone en mayúscula la primera letra de un texto.
	 *
	 * @param text texto
	 * @return el texto transformado
	 */
	public static String firstToUpper(final String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		return text.substring(0, 1).toUpperCase(Locale.ROOT) + text.substring(1);
	}

	/**
	 * Indica si un texto es un número entero sin signo: sólo dígitos y al menos uno.
	 *
	 * @param value texto
	 * @return true si es numérico
	 */
	public static boolean isNumeric(final String value) {
		return StringUtils.isNumeric(value);
	}

	/**
	 * Indica si un texto es una dirección de correo.
	 *
	 * @param value texto
	 * @return true si tiene la forma usuario@dominio
	 */
	public static boolean isEmail(final String value) {
		return value != null && EMAIL.matcher(value.trim()).matches();
	}

	/**
	 * Da formato a un número con los decimales indicados, redondeando la mitad hacia arriba.
	 *
	 * @param decimals número de decimales
	 * @param value número
	 * @return el número formateado, o null si no hay número
	 */
	public static String formatNumber(final int decimals, final BigDecimal value) {
		if (value == null) {
			return null;
		}
		return getNumberFormat(decimals).format(value);
	}

	/**
	 * Lee un número escrito con {@link #formatNumber(int, BigDecimal)}.
	 *
	 * @param value texto
	 * @return el número, o null si el texto está vacío o no es un número
	 */
	public static BigDecimal parseBigDecimal(final String value) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		final String texto = value.trim();
		final ParsePosition pos = new ParsePosition(0);
		final Number number = getNumberFormat(0).parse(texto, pos);
		if (number == null || pos.getIndex() != texto.length()) {
			LOG.error("No es un número: " + value);
			return null;
		}
		return (BigDecimal) number;
	}

	/**
	 * @return el patrón de las fechas
	 */
	public static String getDateFormat() {
		return DATE_FORMAT;
	}

	/**
	 * Da formato a una fecha con el patrón de {@link #getDateFormat()}.
	 *
	 * @param date fecha
	 * @return la fecha formateada, o null si no hay fecha
	 */
	public static String formatDate(final Date date) {
		return date == null ? null : new SimpleDateFormat(DATE_FORMAT).format(date);
	}

	/**
	 * Lee una fecha con el patrón indicado.
	 *
	 * @param value texto
	 * @param pattern patrón de {@link SimpleDateFormat}
	 * @return la fecha, o null si el texto está vacío o no es válido
	 */
	public static Date parseDate(final String value, final String pattern) {
		if (StringUtils.isBlank(value)) {
			return null;
		}
		final SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setLenient(false);
		final ParsePosition pos = new ParsePosition(0);
		final Date date = format.parse(value.trim(), pos);
		if (date == null) {
			LOG.error("Fecha no válida: " + value);
		}
		return date;
	}

	/**
	 * Calcula el tamaño con el que una imagen cabe en un máximo sin perder su proporción. Una
	 * imagen que ya cabe conserva su tamaño.
	 *
	 * @param size tamaño de la imagen
	 * @param maxWidth anchura máxima
	 * @param maxHeight altura máxima
	 * @return el tamaño ajustado
	 */
	public static Rectangle scaleDimension(final Rectangle size, final int maxWidth, final int maxHeight) {
		int width = size.width;
		int height = size.height;
		if (width > maxWidth) {
			height = Math.max(1, height * maxWidth / width);
			width = maxWidth;
		}
		if (height > maxHeight) {
			width = Math.max(1, width * maxHeight / height);
			height = maxHeight;
		}
		return new Rectangle(width, height);
	}

	/**
	 * Convierte una imagen en los bytes de un fichero del formato indicado.
	 *
	 * @param image imagen
	 * @param format formato (jpg, png, gif...); vacío para jpg
	 * @return los bytes de la imagen
	 * @throws IOException si la imagen no se puede leer o no hay escritor para el formato
	 */
	public static byte[] image2Array(final Image image, final String format) throws IOException {
		return image2Array(image, format, -1, -1);
	}

	/**
	 * Convierte una imagen en los bytes de un fichero del formato indicado con el tamaño dado.
	 *
	 * @param image imagen
	 * @param format formato (jpg, png, gif...); vacío para jpg
	 * @param width anchura; negativa para la de la imagen
	 * @param height altura; negativa para la de la imagen
	 * @return los bytes de la imagen
	 * @throws IOException si la imagen no se puede leer o no hay escritor para el formato
	 */
	public static byte[] image2Array(final Image image, final String format, final int width, final int height)
			throws IOException {
		if (image == null) {
			throw new IOException("No hay imagen");
		}
		final String formato = StringUtils.isBlank(format) ? IMAGE_FORMAT : format.toLowerCase(Locale.ROOT);
		final int ancho = width < 0 ? image.getWidth(null) : width;
		final int alto = height < 0 ? image.getHeight(null) : height;
		if (ancho <= 0 || alto <= 0) {
			throw new IOException("La imagen no se puede leer");
		}
		// JPEG y BMP no admiten transparencia: se pinta sobre fondo blanco.
		final boolean opaca = "jpg".equals(formato) || "jpeg".equals(formato) || "bmp".equals(formato)
				|| "wbmp".equals(formato);
		final BufferedImage buffer = new BufferedImage(ancho, alto,
				opaca ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		final Graphics2D g = buffer.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			if (opaca) {
				g.setColor(java.awt.Color.WHITE);
				g.fillRect(0, 0, ancho, alto);
			}
			g.drawImage(image, 0, 0, ancho, alto, null);
		} finally {
			g.dispose();
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(buffer, formato, out)) {
			throw new IOException("No se puede escribir una imagen en formato " + formato);
		}
		return out.toByteArray();
	}

	/**
	 * Calcula la letra de control de un DNI.
	 *
	 * @param dni número del DNI, o NIE con su letra inicial X, Y o Z
	 * @return la letra de control, o una cadena vacía si el número no es válido
	 */
	public static String getDniLetter(final String dni) {
		if (dni == null) {
			return "";
		}
		String numero = dni.trim().toUpperCase(Locale.ROOT);
		if (!numero.isEmpty() && "XYZ".indexOf(numero.charAt(0)) >= 0) {
			numero = "XYZ".indexOf(numero.charAt(0)) + numero.substring(1);
		}
		if (numero.isEmpty() || numero.length() > 9 || !StringUtils.isNumeric(numero)) {
			return "";
		}
		return String.valueOf(DNI_LETTERS.charAt((int) (Long.parseLong(numero) % 23)));
	}

	/**
	 * Fija las filas por página de las búsquedas.
	 *
	 * @param paging filas por página; 0 si no se pagina
	 */
	public static void setPaging(final int paging) {
		MiscBase.paging = paging;
	}

	private static DecimalFormat getNumberFormat(final int decimals) {
		final DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault(Locale.Category.FORMAT));
		format.setMinimumFractionDigits(decimals);
		format.setMaximumFractionDigits(decimals);
		format.setRoundingMode(RoundingMode.HALF_UP);
		format.setParseBigDecimal(true);
		return format;
	}
}
