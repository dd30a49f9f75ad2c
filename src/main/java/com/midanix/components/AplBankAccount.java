/*
 * Swing component for entering a bank account split into five digit fields (IBAN, bank, branch,
 * control digits, account number), plus a search button, a validity icon label and a read-only
 * description field. Values come in either whole, as 20 or 24 characters cut into the fields, or
 * piece by piece, or by pasting from the clipboard. Shared key and focus handlers move focus
 * between fields as they fill or empty, pad fields when focus leaves them, and run validation once
 * focus leaves the group. Validation checks both control digits with a weighted mod-11 sum and
 * then the IBAN check digits with mod 97. The result is cached as a client property on the label.
 */
package com.midanix.components;

import static java.awt.Color.BLACK;
import static java.lang.Boolean.TRUE;
import static java.lang.Character.isLetterOrDigit;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.AbstractAplField.FieldType;
import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.midanix.components.misc.TextDocument;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class AplBankAccount extends JComponent {

	private static final long serialVersionUID = 5695679202012546551L;

	/**
	 * Tag stored under the empty-string client property key of each text field, naming which part
	 * of the account that field holds.
	 */
	public enum Field {
		IBAN, BANCO, SUCURSAl, DC, CUENTA_CORRIENTE
	}

	/**
	 * Weights for the control-digit check: the i-th digit counted from the right is multiplied by
	 * FACTORES[i], for exactly ten digits.
	 */
	private static final int[] FACTORES = new int[] { 6, 3, 7, 9, 10, 5, 8, 4, 2, 1 };
	/**
	 * Characters '0' to '9' as one-character strings, filled in the static block and used as the
	 * allowed set for the numeric fields' documents.
	 */
	public static final List<String> NUMEROS = new ArrayList<>();
	public static final List<String> IBAN;
	/**
	 * IBAN, bank and branch are 4 long, the control digits 2 and the account 10, so a full value
	 * is 24 characters, or 20 without the IBAN.
	 */
	private static final int LENGTH = 4, LENGTH_DC = 2, LENGTH_CUENTA = 10, LENGTH_TOTAL = 24;
	private final AplTextField texIban = new AplTextField();
	private final AplTextField texBanco = new AplTextField();
	private final AplTextField texSucursal = new AplTextField();
	private final AplTextField texDc = new AplTextField();
	private final AplTextField texCuentaCorriente = new AplTextField();
	private final AplTextField texDescripcion = new AplTextField();
	private final JButton btn = new JButton();
	private final JLabel label = new JLabel();
	private FieldType fieldType = FieldType.TEXTO;
	private boolean nullable = true;
	/**
	 * Raw string last passed to setValue(String); editing the fields later does not change it.
	 */
	private String value = null;
	/**
	 * One handler instance of each kind is shared by all five text fields, and each handler tells
	 * them apart by comparing the event source.
	 */
	private final KeyHandler keyHandler = new KeyHandler();
	private final FocusHandler focusHandler = new FocusHandler();

	static {
		// Codes 48 to 57 are '0' to '9'. The IBAN list then adds 'A' to 'Z' (65 to 90) and 'a' to
		// 'z' (97 to 122), so the IBAN field also takes letters.
		for (int i = 48; i <= 57; i++)
			NUMEROS.add(String.valueOf((char) i));
		IBAN = new ArrayList<>(NUMEROS);
		for (int i = 65; i <= 90; i++)
			IBAN.add(String.valueOf((char) i));
		for (int i = 97; i <= 122; i++)
			IBAN.add(String.valueOf((char) i));
	}

	/**
	 * Constructor
	 */
	public AplBankAccount() {
		// All children and listeners exist once construction finishes, so every getter returns a
		// ready field.
		initComponents();
	}

	/**
	 * Inicialización de todos los componentes
	 */
	private void initComponents() {
		// Panel general
		setLayout(new MigLayout("hidemode 3", "0[30,fill][35,fill][35,fill][25,fill][120,fill][20,center][fill][grow,fill]0", "0[center]0"));
		// TextField Iban
		texIban.setDocument(new TextDocument(LENGTH, IBAN));
		// Each field is tagged with its Field value under the empty-string key, the same key the
		// label uses for the validation result.
		texIban.putClientProperty("", Field.IBAN);
		// TextField Banco
		texBanco.setDocument(new TextDocument(LENGTH, NUMEROS));
		texBanco.putClientProperty("", Field.BANCO);
		// TextField Oficina
		texSucursal.setDocument(new TextDocument(LENGTH, NUMEROS));
		texSucursal.putClientProperty("", Field.SUCURSAl);
		// TextField DC
		texDc.setDocument(new TextDocument(LENGTH_DC, NUMEROS));
		texDc.putClientProperty("", Field.DC);
		// The control-digit column is only 25 wide, so this minimum size keeps the two digits
		// visible.
		texDc.setMinimumSize(new Dimension(32, 22));
		// TextField Cuenta
		texCuentaCorriente.setDocument(new TextDocument(LENGTH_CUENTA, NUMEROS));
		texCuentaCorriente.putClientProperty("", Field.CUENTA_CORRIENTE);
		// Etiqueta: para visualizar si la cuenta es válida o no
		label.setFocusable(false);
		// Campo de texto de descripción de la Cuenta bancaria
		texDescripcion.setFieldType(FieldType.CONSULTA);
		// The description is display only, and setEnabled below never touches it.
		texDescripcion.setEnabled(false);
		// Botón
		btn.setBorder(BorderFactory.createEmptyBorder());
		// Loaded from the classpath, so a missing resource fails construction here.
		btn.setIcon(new ImageIcon(getClass().getResource("/icons/buscar18.png")));
		btn.setRolloverEnabled(true);
		btn.setBorderPainted(false);
		btn.setContentAreaFilled(false);
		btn.setFocusPainted(false);
		btn.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// Añadimos componentes
		add(texIban, "cell 0 0");
		add(texBanco, "cell 1 0");
		add(texSucursal, "cell 2 0");
		add(texDc, "cell 3 0");
		add(texCuentaCorriente, "cell 4 0");
		add(label, "cell 5 0");
		add(btn, "cell 6 0");
		add(texDescripcion, "cell 7 0");
		// Manejadores globales
		texIban.addKeyListener(keyHandler);
		texBanco.addKeyListener(keyHandler);
		texSucursal.addKeyListener(keyHandler);
		texDc.addKeyListener(keyHandler);
		texCuentaCorriente.addKeyListener(keyHandler);
		texIban.addFocusListener(focusHandler);
		texBanco.addFocusListener(focusHandler);
		texSucursal.addFocusListener(focusHandler);
		texDc.addFocusListener(focusHandler);
		texCuentaCorriente.addFocusListener(focusHandler);
	}

	public AplTextField getIban() {
		return texIban;
	}

	public AplTextField getBanco() {
		return texBanco;
	}

	public AplTextField getSucursal() {
		return texSucursal;
	}

	public AplTextField getDc() {
		return texDc;
	}

	public AplTextField getCuentaCorriente() {
		return texCuentaCorriente;
	}

	public AplTextField getDescripcion() {
		return texDescripcion;
	}
	
	/**
	 * Only the display text changes; the account value and validation state stay as they are.
	 */
	public void setDescripcion(final String texto) {
		texDescripcion.setText(texto);
	}

	public JButton getBoton() {
		return btn;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	/**
	 * Definición del tipo de campo y su color de texto deshabilitado
	 */
	public void setFieldType(final FieldType fieldType) {
		this.fieldType = fieldType;
		// The colour applies only while a field is disabled; the description keeps its own type.
		Color color = MiscComponent.getColorType(fieldType);
		texIban.setDisabledTextColor(color);
		texBanco.setDisabledTextColor(color);
		texSucursal.setDisabledTextColor(color);
		texDc.setDisabledTextColor(color);
		texCuentaCorriente.setDisabledTextColor(color);
	}

	public boolean isNullable() {
		return nullable;
	}

	/**
	 * Establecemos color de fondo si nullable
	 */
	public void setNullable(final boolean nullable) {
		this.nullable = nullable;
		// Recomputed at once so the background matches the new setting.
		setNullableBackground();
	}

	/**
	 * Color de fondo según esté habilitado y admita nulos
	 */
	private void setNullableBackground() {
		// isEnabled reflects the bank field, so this has to run after the fields' enabled state
		// changes.
		if (isEnabled())
			setBackgroundColor(nullable ? UIManager.getColor("TextField.background") : MiscComponent.getNotNullableColor());
		else
			setBackgroundColor(UIManager.getColor("TextField.disableBackground"));
	}

	/**
	 * Cambio de color de fondo en todos los componentes
	 */
	private void setBackgroundColor(final Color color) {
		texIban.setBackground(color);
		texBanco.setBackground(color);
		texSucursal.setBackground(color);
		texDc.setBackground(color);
		texCuentaCorriente.setBackground(color);
	}

	/**
	 * Definición del botón
	 */
	public void initButton(final String toolTipText, final String iconName, final KeyListener keyHandler, final ActionListener actionHandler) {
		// The icon set here replaces the search icon loaded in initComponents, and the listeners
		// are added to any already registered.
		MiscComponent.setToolTip(btn, toolTipText);
		MiscComponent.setButtonIcon(btn, iconName);
		btn.addKeyListener(keyHandler);
		btn.addActionListener(actionHandler);
	}

	/**
	 * Texto que se muestran al posar el ratón por encima del componente
	 */
	public void setToolTipText(final String... toolTipText) {
		// Expects at least six texts, in order IBAN, bank, branch, DC, account, description; fewer
		// throws an index exception.
		if (toolTipText != null) {
			MiscComponent.setToolTip(texIban, toolTipText[0]);
			MiscComponent.setToolTip(texBanco, toolTipText[1]);
			MiscComponent.setToolTip(texSucursal, toolTipText[2]);
			MiscComponent.setToolTip(texDc, toolTipText[3]);
			MiscComponent.setToolTip(texCuentaCorriente, toolTipText[4]);
			MiscComponent.setToolTip(texDescripcion, toolTipText[5]);
		}
	}

	/**
	 * Introducir una cuenta bancaria
	 */
	public void setValue(final String value) {
		this.value = value;
		// A null value blanks all five parts and the description, but leaves the validity icon
		// alone; clear() resets that too.
		if (value == null) {
			texIban.setText(null);
			texBanco.setText(null);
			texSucursal.setText(null);
			texDc.setText(null);
			texCuentaCorriente.setText(null);
			texDescripcion.setText(null);
		} else {
			// The cached validation result is dropped so that the next isValidAccount call checks
			// the new digits again.
			fillBankAccount(value);
			label.setIcon(null);
			label.putClientProperty("", null);
			texIban.setForeground(BLACK);
		}
	}

	/**
	 * Retorna la cuenta bancaria introducida con setValue
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Rellenamos la cuenta bancaria
	 */
	private void fillBankAccount(final String value) {
		// Any other length leaves the fields untouched. With 24 characters the cut points are 0-4
		// IBAN, 4-8 bank, 8-12 branch, 12-14 DC, 14-24 account. With 20 the IBAN is blanked and
		// bank starts at 0, giving 0-4, 4-8, 8-10, 10-20.
		if (value.length() == LENGTH_TOTAL || value.length() == LENGTH_TOTAL - LENGTH) {
			int i = LENGTH;
			if (value.length() == LENGTH_TOTAL) {
				texIban.setText(value.substring(0, i));
				// i += LENGTH moves i past the bank, so the next substring starts at the branch.
				texBanco.setText(value.substring(i, i += LENGTH));
			} else {
				texIban.setText(null);
				texBanco.setText(value.substring(0, i));
			}
			texSucursal.setText(value.substring(i, i += LENGTH));
			texDc.setText(value.substring(i, i += LENGTH_DC));
			texCuentaCorriente.setText(value.substring(i, i + LENGTH_CUENTA));
		}
	}

	/**
	 * Introducir la cuenta bancaria desglosada
	 */
	public void setValue(final String iban, final String banco, final String sucursal, final String dc, final String cuentaCorriente) {
		// A null account number leaves everything unchanged; otherwise the fields are filled and
		// validated at once, so the icon updates straight away.
		if (cuentaCorriente != null) {
			texIban.setText(iban);
			texBanco.setText(banco);
			texSucursal.setText(sucursal);
			texDc.setText(dc);
			texCuentaCorriente.setText(cuentaCorriente);
			accountValidation();
		}
	}

	public void setValue(final String... cuenta) {
		// Needs at least five entries, in the same order as the five-argument overload.
		if (cuenta != null) {
			texIban.setText(cuenta[0]);
			texBanco.setText(cuenta[1]);
			texSucursal.setText(cuenta[2]);
			texDc.setText(cuenta[3]);
			texCuentaCorriente.setText(cuenta[4]);
			accountValidation();
		}
	}

	/**
	 * Recuperar la cuenta desglosada
	 */
	public String[] getValue(final boolean array) {
		// The five field texts in display order, read from the fields at the time of the call
		// rather than from the stored value.
		String[] cuenta = new String[5];
		cuenta[0] = texIban.getText();
		cuenta[1] = texBanco.getText();
		cuenta[2] = texSucursal.getText();
		cuenta[3] = texDc.getText();
		cuenta[4] = texCuentaCorriente.getText();
		return cuenta;
	}

	/**
	 * Completa con ceros a la izquierda hasta 4 caracteres
	 */
	public static void format(final AplTextField tex) {
		String value = tex.getText();
		// Pads on the left to four characters, for example "12" becomes "0012".
		if (value != null)
			tex.setText("0000".substring(0, LENGTH - value.length()).concat(value));
	}

	/**
	 * Determina si un componente está, o no, dentro de un banco
	 */
	public static boolean in(final Component comp, final AplBankAccount bnk) {
		// Reference comparison against the five editable fields; the description and button do not
		// count as inside.
		if (comp == bnk.getIban() || comp == bnk.getBanco() || comp == bnk.getSucursal() || comp == bnk.getDc() || comp == bnk.getCuentaCorriente())
			return true;
		return false;
	}

	/**
	 * Determina si todos los campos excepto el iban están vacíos
	 */
	public boolean isEmpty() {
		// The IBAN is left out because validation can fill it in by itself from the other parts.
		return texBanco.isEmpty() && texSucursal.isEmpty() && texDc.isEmpty() && texCuentaCorriente.isEmpty();
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The description is left out because it is always disabled.
		texIban.setEnabled(enabled);
		texBanco.setEnabled(enabled);
		texSucursal.setEnabled(enabled);
		texDc.setEnabled(enabled);
		texCuentaCorriente.setEnabled(enabled);
		btn.setEnabled(enabled);
		// Runs after the fields change so that isEnabled already reports the new state.
		setNullableBackground();
	}

	@Override
	public boolean isEnabled() {
		// The bank field stands for the whole group, because setEnabled always sets all five
		// fields together.
		return texBanco.isEnabled();
	}

	@Override
	public void setInputVerifier(InputVerifier inputVerifier) {
		texIban.setInputVerifier(inputVerifier);
		texBanco.setInputVerifier(inputVerifier);
		texSucursal.setInputVerifier(inputVerifier);
		texDc.setInputVerifier(inputVerifier);
		texCuentaCorriente.setInputVerifier(inputVerifier);
	}

	@Override
	public void addKeyListener(KeyListener keyL) {
		texIban.addKeyListener(keyL);
		texBanco.addKeyListener(keyL);
		texSucursal.addKeyListener(keyL);
		texDc.addKeyListener(keyL);
		texCuentaCorriente.addKeyListener(keyL);
	}

	@Override
	public void addFocusListener(FocusListener focusL) {
		// Outside listeners hear focus events from the bank and branch fields only.
		texBanco.addFocusListener(focusL);
		texSucursal.addFocusListener(focusL);
	}

	@Override
	public void requestFocus() {
		texIban.requestFocus();
	}

	public Component getPrevious() {
		// Steps back through the order IBAN, bank, branch, DC, account. It gives null at the IBAN
		// and the account field when no field has focus.
		if (getIban().isFocusOwner())
			return null;
		else if (getBanco().isFocusOwner())
			return getIban();
		else if (getSucursal().isFocusOwner())
			return getBanco();
		else if (getDc().isFocusOwner())
			return getSucursal();
		else if (getCuentaCorriente().isFocusOwner())
			return getDc();
		else
			return getCuentaCorriente();
	}

	public Component getNext() {
		// Forward order through the same fields. It gives null at the account field and the IBAN
		// when no field has focus.
		if (getIban().isFocusOwner())
			return getBanco();
		else if (getBanco().isFocusOwner())
			return getSucursal();
		else if (getSucursal().isFocusOwner())
			return getDc();
		else if (getDc().isFocusOwner())
			return getCuentaCorriente();
		else if (getCuentaCorriente().isFocusOwner())
			return null;
		else
			return getIban();
	}

	/**
	 * Método de validación de cuenta bancaria: Admite 20 o 24 caracteres
	 */
	private void accountValidation() {
		// Three results: null when the account number is blank so nothing is checked, false when
		// another part is missing or a check fails, true only when both control digits and the
		// IBAN match.
		Boolean valid = null;
		Integer banco = texBanco.getNumber(Integer.class);
		Integer sucursal = texSucursal.getNumber(Integer.class);
		Integer dc = texDc.getNumber(Integer.class);
		Long cuentaCorriente = texCuentaCorriente.getNumber(Long.class);
		if (cuentaCorriente != null) {
			// Bank 1234 and branch 5678 become 12345678, whose upper two digits count as zero. DC
			// 45 splits into 4, checked against that number, and 5, checked against the account.
			if (banco != null && sucursal != null && dc != null)
				valid = digitValidation((banco * 10_000) + sucursal, dc / 10) && digitValidation(cuentaCorriente, dc % 10);
			else
				valid = false;
		}
		// Works because boxing a boolean result gives the shared Boolean.TRUE instance. The IBAN
		// is checked only once both control digits pass.
		if (valid == TRUE)
			valid = ibanValidation();
		// The result goes into the label's client property, which isValidAccount reads as its
		// cache.
		if (valid == null) {
			label.setIcon(null);
			label.putClientProperty("", null);
		} else if (valid == TRUE) {
			label.setIcon(MiscComponent.getIcon("validar18.png"));
			label.putClientProperty("", true);
		} else {
			label.setIcon(MiscComponent.getIcon("invalidar18.png"));
			label.putClientProperty("", false);
		}
	}

	/**
	 * Validación del iban
	 */
	private boolean ibanValidation() {
		// The 20 account digits and a fixed suffix form one long number, too large for a long. The
		// loop takes the first ten digits, replaces them with their remainder mod 97 and repeats
		// until ten or fewer digits remain.
		String auxIban = texBanco.getText() + texSucursal.getText() + texDc.getText() + texCuentaCorriente.getText() + "142800", part;
		while (auxIban.length() > 10) {
			part = auxIban.substring(0, 10);
			auxIban = Long.valueOf(part) % 97 + auxIban.substring(10);
		}
		// Check digits are 98 minus the final remainder, padded to two digits, so 5 gives "ES05".
		Integer digits = (int) (98 - Long.valueOf(auxIban) % 97);
		String iban = "ES" + (digits < 10 ? "0" + digits : digits);
		// A blank IBAN is filled with the computed one. A different IBAN is shown in red and
		// fails, while a matching one is reset to black.
		if (texIban.isEmpty())
			texIban.setText(iban);
		else if (!texIban.getText().equals(iban)) {
			texIban.setForeground(Color.RED);
			return false;
		}
		texIban.setForeground(Color.BLACK);
		return true;
	}

	/**
	 * Validamos la cuenta bancaria con Iban
	 */
	public Boolean isValidAccount() {
		// The label's client property caches the last validation result. clear(), setValue(String)
		// and pasteAccount() reset it to null, so the next call validates again.
		if (label.getClientProperty("") == null)
			accountValidation();
		// Returns whatever the label holds after the possible revalidation, null included.
		return label.getClientProperty("") == null ? null : (Boolean) label.getClientProperty("");
	}

	/**
	 * Comprobación del dígito de control
	 */
	private boolean digitValidation(final long code, final int control) {
		long aux = 0;
		long myCode = code;
		// Always ten digits: a shorter code adds zero terms, and digits above the tenth are
		// ignored.
		for (int i = 0; i < 10; i++) {
			aux += FACTORES[i] * (myCode % 10);
			myCode /= 10;
		}
		// The sum mod 11 is turned into 11 minus it, giving 1 to 11. A result of 10 must match
		// control 1 and 11 must match control 0, so a code of 0 sums to 0, gives 11 and passes
		// with control 0.
		aux = 11 - (aux % 11);
		if (aux < 10 && aux == control || aux == 10 && control == 1 || aux == 11 && control == 0)
			return true;
		return false;
	}

	/**
	 * Vacía todos los componentes de la cuenta bancaria
	 */
	public void clear() {
		// The cast selects the single-string overload rather than the varargs one.
		setValue((String) null);
		label.setIcon(null);
		label.putClientProperty("", null);
	}

	/**
	 * Devuelve una cadena de una cuenta bancaria a partir de un array. Si es nulo devolverá null
	 */
	public static String getText(final String... cuenta) {
		// Joins with no separator, so null entries turn into the text "null".
		return cuenta == null ? null : String.join("", cuenta);
	}

	/**
	 * Pegar la cuenta bancaria del portapapeles en los campos
	 */
	public boolean pasteAccount() {
		String data = getClipboardData();
		if (data == null)
			return false;
		// Whitespace is removed first, so a grouped account such as "ES12 1234 5678 ..." counts by
		// its characters alone.
		String text = data.replaceAll("\\s+", "");
		if (text.length() == LENGTH_TOTAL || text.length() == LENGTH_TOTAL - LENGTH) {
			copyBank(text);
			// The cached result is cleared and the IBAN colour reset, so the pasted digits get a
			// fresh check later.
			label.setIcon(null);
			label.putClientProperty("", null);
			texIban.setForeground(BLACK);
			return true;
		}
		return false;
	}

	/**
	 * Obtener datos del portapapeles
	 */
	private String getClipboardData() {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// Returns null when the clipboard is empty, holds no text or the read fails; a failure is
		// logged.
		Transferable t = clipboard.getContents(null);
		if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
			try {
				return (String) t.getTransferData(DataFlavor.stringFlavor);
			} catch (Exception e) {
				AplLogger.LOG.error(e.getLocalizedMessage(), e);
			}
		return null;
	}

	/**
	 * Pegar cuenta bancaria
	 */
	private void copyBank(final String text) {
		StringBuilder bankAccount = new StringBuilder();

		// Letters are kept only among the first five characters of a 24-character paste;
		// everywhere else only digits are kept. Collection stops once the builder passes 24
		// characters.
		for (int i = 0; i < text.length() && bankAccount.length() <= LENGTH_TOTAL; i++) {
			char ch = text.charAt(i);
			if (text.length() == LENGTH_TOTAL && i <= LENGTH && Character.isLetterOrDigit(ch) || Character.isDigit(ch))
				bankAccount.append(ch);
		}

		if (bankAccount.toString().length() != 0) {
			// fillBankAccount ignores the result unless it is 20 or 24 long, but focus still moves
			// to the account field whenever anything was collected.
			fillBankAccount(bankAccount.toString());
			texCuentaCorriente.requestFocus();
		}
	}

	/**
	 * Manejador de teclado de cada TextField
	 */
	protected class KeyHandler extends KeyAdapter {

		@Override
		public void keyTyped(KeyEvent e) {
			// When a key is typed, the field text still lacks the new character. So a length of 3
			// means this keystroke completes four and focus moves on, and with DC at 1 it
			// completes two.
			char keyChar = e.getKeyChar();
			AplTextField component = (AplTextField) e.getComponent();
			// Skipped while text is selected, since typing then replaces the selection instead of
			// adding to it.
			if (component.getSelectedText() == null && isLetterOrDigit(keyChar) && component.getText() != null) {
				if (component == texIban) {
					texIban.setForeground(BLACK);
					if (component.getText().length() == 3)
						texBanco.requestFocus();
				} else if ((component == texBanco || component == texSucursal) && component.getText().length() == 3)
					if (component == texBanco)
						texSucursal.requestFocus();
					else
						texDc.requestFocus();
				else if (component == texDc && component.getText().length() == 1)
					texCuentaCorriente.requestFocus();
				else if (component == texCuentaCorriente && component.getText().length() == 10)
					e.consume();
			}
		}

		@Override
		public void keyPressed(KeyEvent e) {
			int keyCode = e.getKeyCode();
			int modifiers = e.getModifiersEx();
			AplTextField component = (AplTextField) e.getComponent();
			// Backspace in an empty field deletes the last character of the previous field and
			// moves focus there, so deletion flows back across the group.
			if (keyCode == KeyEvent.VK_BACK_SPACE && component.isEmpty()) {
				if (component == texCuentaCorriente) {
					texDc.setText(backSpace(texDc.getText()));
					texDc.requestFocus();
				} else if (component == texDc) {
					texSucursal.setText(backSpace(texSucursal.getText()));
					texSucursal.requestFocus();
				} else if (component == texSucursal) {
					texBanco.setText(backSpace(texBanco.getText()));
					texBanco.requestFocus();
				} else if (component == texBanco) {
					texIban.setText(backSpace(texIban.getText()));
					texIban.requestFocus();
				}
				e.consume();
			}
			// Pegar cuenta bancaria
			if (modifiers == KeyEvent.CTRL_DOWN_MASK && keyCode == KeyEvent.VK_V) {
				if (pasteAccount())
					e.consume();
				else
					super.keyPressed(e);
			}
			if (isLetterOrDigit(e.getKeyChar()) && component == texIban)
				texIban.setForeground(BLACK);
			// Up arrow or Shift+Tab in the account field returns to DC.
			if ((keyCode == KeyEvent.VK_UP || modifiers == KeyEvent.SHIFT_DOWN_MASK && keyCode == KeyEvent.VK_TAB) && component == texCuentaCorriente) {
				texDc.requestFocus();
				e.consume();
			}
		}

		/**
		 * Backspace
		 */
		private String backSpace(final String text) {
			if (text == null)
				return null;
			return text.substring(0, text.length() - 1);
		}
	}

	/**
	 * Manejador de foco de cada campo de texto
	 */
	protected class FocusHandler extends FocusAdapter {

		@Override
		public void focusGained(final FocusEvent e) {
			AplTextField t = (AplTextField) e.getComponent();
			// Puts the caret at the end of a field that is not yet full, so typing continues after
			// the existing digits.
			if (t.isEditable() && t.getText() != null)
				if ((t == texIban || t == texBanco || t == texSucursal) && t.getText().length() < 4)
					t.setCaretPosition(t.getText().length());
				else if (t == texDc && t.getText().length() < 2 || t == texCuentaCorriente && t.getText().length() < 10)
					t.setCaretPosition(t.getText().length());
		}

		@Override
		public void focusLost(final FocusEvent e) {
			AplTextField t = (AplTextField) e.getComponent();
			String s;
			// On leaving a field its text is normalised: the IBAN is upper-cased with the
			// application locale, and the numeric fields are padded or cut to their fixed length.
			if (t.isEditable() && t.getText() != null) {
				if (t == texIban)
					s = t.getText().toUpperCase(Misc.getLocale());
				else if (t == texBanco || t == texSucursal)
					s = format(t.getText(), LENGTH);
				else if (t == texDc)
					s = format(t.getText(), LENGTH_DC);
				else
					s = format(t.getText(), LENGTH_CUENTA);
				t.setText(s);
			}
			// Validation runs only when focus moves to a component outside the five fields; moves
			// inside the group or to no component skip it.
			if (e.getOppositeComponent() != null
					  && e.getOppositeComponent() != texIban
					  && e.getOppositeComponent() != texBanco
					  && e.getOppositeComponent() != texSucursal
					  && e.getOppositeComponent() != texDc
					  && e.getOppositeComponent() != texCuentaCorriente)
				accountValidation();
		}

		private String format(final String text, final int length) {
			// Keeps the rightmost digits when too long ("12345" to length 4 gives "2345") and pads
			// with zeros on the left when short ("7" gives "0007").
			if (text.length() > length)
				return text.substring(text.length() - length);
			return "0000000000".substring(0, length - text.length()).concat(text);
		}
	}
}
