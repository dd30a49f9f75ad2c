package com.midanix.components.misc;

import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Enumerados comunes de los componentes.
 */
public final class EnumData {

	private EnumData() {
	}

	/**
	 * Formatos de salida de los listados. La extensión de cada formato es su nombre en minúsculas.
	 */
	public enum FormatoListado {

		PDF,
		DOCX,
		TXT,
		XLSX,
		ODT,
		ODS,
		PPTX,
		/**
		 * The extension and the bundle key come from the constant's name, so renaming one changes
		 * both.
		 */
		GIFT;

		/**
		 * Obtiene la extensión de los ficheros del formato, sin punto.
		 *
		 * @return La extensión, por ejemplo {@code "pdf"}.
		 */
		public String getExtension() {
			return name().toLowerCase(Locale.ROOT);
		}

		/**
		 * Obtiene la descripción del formato del fichero de idiomas de los componentes.
		 *
		 * @return La descripción, por ejemplo {@code "Documento PDF (*.pdf)"}.
		 */
		public String getText() {
			// The key is the prefix plus the name, for example FormatoListado.PDF.
			return Misc.getComponentBundle("FormatoListado." + name());
		}

		@Override
		public String toString() {
			return getText();
		}

		/**
		 * Obtiene el formato de una extensión, sin distinguir mayúsculas.
		 *
		 * @param extension Extensión sin punto.
		 *
		 * @return El formato, o {@code null} si ninguno tiene esa extensión.
		 */
		public static FormatoListado get(final String extension) {
			for (final FormatoListado formato : values()) {
				if (formato.getExtension().equalsIgnoreCase(extension)) {
					return formato;
				}
			}
			// Also null for a null extension, since equalsIgnoreCase(null) is false.
			return null;
		}

		/**
		 * Obtiene los filtros de fichero de todos los formatos, en el orden en que se declaran.
		 *
		 * @return Mapa de la descripción de cada formato a sus extensiones.
		 */
		public static LinkedHashMap<String, String[]> getFiltersMap() {
			final LinkedHashMap<String, String[]> filtros = new LinkedHashMap<>();
			for (final FormatoListado formato : values()) {
				// Descriptions are the keys, so two formats with the same text would leave only
				// the later one; each format has exactly one extension.
				filtros.put(formato.getText(), new String[] { formato.getExtension() });
			}
			return filtros;
		}
	}
}
