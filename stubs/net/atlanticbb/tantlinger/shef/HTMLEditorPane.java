/*
 * Sustituye a net.atlanticbb.tantlinger.shef.HTMLEditorPane de SHEF (compilación modificada que no
 * sirve ningún repositorio): un panel con un JEditorPane de text/html en un JScrollPane, con los
 * métodos que usa el programa, incluidos isEmpty, convertText y getEditorPane.
 */
package net.atlanticbb.tantlinger.shef;

import java.awt.BorderLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.InputVerifier;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Editor de texto HTML. El foco, las teclas, el tool tip, el verificador y el estado activo pasan
 * al JEditorPane interior, que es el que recibe el teclado.
 */
public class HTMLEditorPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JEditorPane editor;

	public HTMLEditorPane() {
		super(new BorderLayout());
		editor = new JEditorPane("text/html", "");
		add(new JScrollPane(editor), BorderLayout.CENTER);
		// Si el foco llega al panel (orden de tabulación del formulario) pasa al editor.
		super.addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(final FocusEvent e) {
				editor.requestFocusInWindow();
			}
		});
	}

	public JEditorPane getEditorPane() {
		return editor;
	}

	/**
	 * @return el contenido HTML del editor: lo que hay dentro de &lt;body&gt;, en una línea y con los
	 *         caracteres no ASCII tal cual (como SHEF, que quita html, head y body)
	 */
	public String getText() {
		return cuerpo(editor.getText());
	}

	/**
	 * Carga un texto HTML en el editor; null o "" lo vacían.
	 */
	public void setText(final String texto) {
		editor.setText(texto);
		editor.setCaretPosition(0);
	}

	/**
	 * Un documento sin texto visible (solo blancos) y sin imágenes está vacío, aunque lleve marcas.
	 */
	public boolean isEmpty() {
		final Document documento = editor.getDocument();
		try {
			if (!documento.getText(0, documento.getLength()).replace('\u00A0', ' ').isBlank()) {
				return false;
			}
		} catch (final BadLocationException e) {
			throw new IllegalStateException(e);
		}
		final ElementIterator recorrido = new ElementIterator(documento);
		for (Element elemento = recorrido.first(); elemento != null; elemento = recorrido.next()) {
			if (elemento.getAttributes().getAttribute(StyleConstants.NameAttribute) == HTML.Tag.IMG) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Convierte un texto, que puede llevar marcas HTML, en contenido HTML como el que devuelve
	 * getText: cada salto de línea pasa a &lt;br&gt;. No cambia el contenido del editor.
	 *
	 * @param texto texto a convertir
	 * @return el contenido HTML o null si el texto es null
	 */
	public String convertText(final String texto) {
		if (texto == null) {
			return null;
		}
		final HTMLEditorKit kit = (HTMLEditorKit) editor.getEditorKit();
		final Document documento = kit.createDefaultDocument();
		final StringWriter salida = new StringWriter();
		try {
			kit.read(new StringReader(texto.replace("\r\n", "\n").replace('\r', '\n').replace("\n", "<br>")), documento, 0);
			kit.write(salida, documento, 0, documento.getLength());
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
		return cuerpo(salida.toString());
	}

	/** Contenido de &lt;body&gt; de un documento del editor, sin los saltos y sangrías del escritor. */
	private static String cuerpo(final String documento) {
		final int body = documento.indexOf("<body");
		final int fin = documento.lastIndexOf("</body>");
		String texto = body == -1 || fin == -1 ? documento : documento.substring(documento.indexOf('>', body) + 1, fin);
		texto = texto.replaceAll("\\s*\n\\s*", " ").trim();
		texto = texto.replaceAll("(<(?:p|div|li|ul|ol|h\\d|table|tr|td|th|blockquote|pre)\\b[^>]*>) ", "$1")
				.replaceAll(" (</?(?:p|div|li|ul|ol|h\\d|table|tr|td|th|blockquote|pre|br)\\b[^>]*>)", "$1");
		final Matcher entidad = Pattern.compile("&#(\\d+);").matcher(texto);
		final StringBuilder resultado = new StringBuilder();
		while (entidad.find()) {
			final int codigo = Integer.parseInt(entidad.group(1));
			entidad.appendReplacement(resultado, codigo > 127 ? Matcher.quoteReplacement(new String(Character.toChars(codigo))) : "$0");
		}
		return entidad.appendTail(resultado).toString();
	}

	@Override
	public void requestFocus() {
		editor.requestFocus();
	}

	@Override
	public void setEnabled(final boolean enabled) {
		super.setEnabled(enabled);
		editor.setEnabled(enabled);
	}

	@Override
	public void addKeyListener(final KeyListener listener) {
		editor.addKeyListener(listener);
	}

	@Override
	public void setToolTipText(final String texto) {
		super.setToolTipText(texto);
		editor.setToolTipText(texto);
	}

	@Override
	public void setInputVerifier(final InputVerifier verificador) {
		editor.setInputVerifier(verificador);
	}
}
