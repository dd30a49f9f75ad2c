package com.midanix.components;

import com.midanix.base.aspect.AplLogger;
import com.midanix.components.misc.MiscComponent;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;

/**
 *
 * The Class AplDecimalField.
 */
public class AplDecimalField extends AbstractAplField {

    private static final long serialVersionUID = 3801928092953273234L;

    public static final String DEFAULT_MASK_FORMAT = "#,##0";
    public static final int MAX_INTEGER = 14;
    public static final int MAX_FRACTIONAL = 9;
    public static final int DEFAULT_INTEGER = 8;
    public static final int DEFAULT_FRACTIONAL = 2;

    private String maskFormat;
    private int integer;
    private int decimal;
    private boolean negative = false;
    /**
     * Starts true so the first focus-in converts the shown formatted text back into a raw number.
     */
    private boolean formated = true; // True --> text shows the formatted value | False --> text shows the raw number being edited

    /** Inicializa los atributos por default. */
    public AplDecimalField() {
        this(DEFAULT_INTEGER, DEFAULT_FRACTIONAL, false, DEFAULT_MASK_FORMAT);
    }

    /**
     * Inicializa los valores máximos de los atributos.
     *
     * @param integer int
     * @param decimal int
     */
    public AplDecimalField(final int integer, final int decimal) {
        this(integer, decimal, false, DEFAULT_MASK_FORMAT);
    }

    /**
     * Inicializa los valores máximos de los atributos y si puede ser negativo o no.
     *
     * @param integer int
     * @param decimal int
     * @param negative boolean
     */
    public AplDecimalField(final int integer, final int decimal, final boolean negative) {
        this(integer, decimal, negative, DEFAULT_MASK_FORMAT);
    }

    /**
     * Inicializa los valores máximos de los atributos y si puede ser negativo o no y sobreescribe el formato (maskFormat), el cual debe tener la forma
     * "#,###.###".
     *
     * @param integer int
     * @param decimal int
     * @param negative boolean
     * @param maskFormat String
     */
    public AplDecimalField(final int integer, final int decimal, final boolean negative, final String maskFormat) {
        setFormat(integer, decimal, negative, maskFormat);

        setHorizontalAlignment(JTextField.TRAILING);

        addKeyListener(new KeyHandler());
        addFocusListener(new FocusHandler());
    }

    /**
     * Gets the mask format.
     *
     * @return the mask format
     */
    public String getMaskFormat() {
        return maskFormat;
    }

    /**
     * Sets the mask format.
     *
     * @param maskFormat the new mask format
     */
    public void setMaskFormat(final String maskFormat) {
        this.maskFormat = maskFormat;
    }

    /**
     * Gets the integer.
     *
     * @return the integer
     */
    public int getInteger() {
        return integer;
    }

    /**
     * Sets the integer.
     *
     * @param integer the new integer
     */
    public void setInteger(final int integer) {
        this.integer = integer;
    }

    /**
     * Gets the decimal.
     *
     * @return the decimal
     */
    public int getDecimal() {
        return decimal;
    }

    /**
     * Sets the decimal.
     *
     * @param decimal the new decimal
     */
    public void setDecimal(final int decimal) {
        this.decimal = decimal;
    }

    /**
     * Checks if is negative.
     *
     * @return true, if is negative
     */
    public boolean isNegative() {
        return negative;
    }

    /**
     * Sets the negative.
     *
     * @param negative the new negative
     */
    public void setNegative(final boolean negative) {
        this.negative = negative;
    }

    /**
     * Checks if is formated.
     *
     * @return true, if is formated
     */
    public boolean isFormated() {
        return formated;
    }

    /**
     * Sets the formated.
     *
     * @param formated the new formated
     */
    public void setFormated(final boolean formated) {
        this.formated = formated;
    }

    /**
     * Formatea el texto según maskFormat.
     *
     * @param maskFormat String
     * @param numFormated String
     * @param decimal int
     * @return String
     */
    public static String formatDecimalField(final String maskFormat, final String numFormated, final int decimal) {
        // A lone separator or minus sign, or a minus followed by a separator, is partial input that
        // new BigDecimal would reject, so it is returned as is.
        if ((".".equals(numFormated)) || (",".equals(numFormated)) || ("-".equals(numFormated)) || ("-.".equals(numFormated))
                || ("-,".equals(numFormated))) {
            return numFormated;
        } else {
            // The mask separator is swapped to '.' only in the input; output follows the default
            // locale's DecimalFormat symbols.
            return new DecimalFormat(getMaskFormat(maskFormat, decimal)).format(new BigDecimal(numFormated.replace(',', '.')));
        }
    }

    /**
     * Formatea el texto según maskFormat.
     *
     * @param numFormated String
     * @param decimal int
     * @return String
     */
    private String formatDecimalField(final String numFormated, final int decimal) {
        return formatDecimalField(maskFormat, numFormated, decimal);
    }

    /**
     * Gets the value.
     *
     * @return the value
     */
    public BigDecimal getValue() {
        if ((!super.isEmpty()) && (!"-".equals(getText()))) {
            // While editing the text is raw, so it is first formatted and then parsed back, giving
            // one path for both states.
            String value = parseDecimalField((formated) ? getText() : formatDecimalField(getText(), decimal));

            return (value != null) ? new BigDecimal(value) : null;
        } else {
            return null;
        }
    }

    /**
     * Checks if the field has no numeric value.
     *
     * @return true, if no value can be read
     */
    @Override
    public boolean isEmpty() {
        // Empty means no readable number, so "-", "." or unparsable text count as empty although
        // the text is not blank.
        if (getValue() == null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Sets the format.
     *
     * @param cl the cl
     * @param field the field
     */
    public void setFormat(final Class<?> cl, final String field) {
        setFormat(cl, field, negative, maskFormat);
    }

    /**
     * Sets the format.
     *
     * @param cl the cl
     * @param field the field
     * @param negative the negative
     */
    public void setFormat(final Class<?> cl, final String field, final boolean negative) {
        setFormat(cl, field, negative, maskFormat);
    }

    /**
     * Sets the format.
     *
     * @param cl the cl
     * @param field the field
     * @param negative the negative
     * @param maskFormat the mask format
     */
    public void setFormat(final Class<?> cl, final String field, final boolean negative, final String maskFormat) {
        // Digit limits come from the class field's declared lengths and are capped like the
        // numeric setter.
        this.integer = MiscComponent.getIntegerLength(cl, field);
        this.decimal = MiscComponent.getFractionLength(cl, field);

        if (integer > MAX_INTEGER) {
            integer = MAX_INTEGER;
        }

        if (decimal > MAX_FRACTIONAL) {
            decimal = MAX_FRACTIONAL;
        }

        this.negative = negative;
        this.maskFormat = maskFormat;
    }

    /**
     * Sets the format.
     *
     * @param integer the integer
     * @param decimal the decimal
     * @param negative the negative
     * @param maskFormat the mask format
     */
    public final void setFormat(final int integer, final int decimal, final boolean negative, final String maskFormat) {
        if (integer > MAX_INTEGER) {
            this.integer = MAX_INTEGER;
        } else {
            this.integer = integer;
        }

        if (decimal > MAX_FRACTIONAL) {
            this.decimal = MAX_FRACTIONAL;
        } else {
            this.decimal = decimal;
        }

        this.negative = negative;
        this.maskFormat = maskFormat;
    }

    /**
     * Sets the value.
     *
     * @param value the new value
     */
    public void setValue(final BigDecimal value) {
        if (value == null) {
            setText(null);
        } else {
            setText(formatDecimalField(value.toString(), decimal));
        }

        // The text now holds the formatted value, so the next focus-in will turn it back to raw
        // form.
        formated = true;
    }

    /**
     * Sets the value.
     *
     * @param value the new value
     */
    public void setValue(final Double value) {
        // A null Double is ignored and leaves the current text, unlike the BigDecimal overload
        // which clears it.
        if (value != null) {
            setValue(BigDecimal.valueOf(value));
        }
    }

    /** Ajusta la máscara de acuerdo a la cantidad de decimales que recibirá. */
    private static String getMaskFormat(final String maskFormat, final int decimal) {
        int myDecimal = decimal;

        if (myDecimal > MAX_FRACTIONAL) {
            myDecimal = MAX_FRACTIONAL;
        }

        // If the mask already has exactly this many fraction digits it is kept; a mask with no '.'
        // is always rebuilt.
        if ((maskFormat.indexOf('.') != -1) && (maskFormat.length() - 1 - maskFormat.indexOf('.') == myDecimal)) {
            return maskFormat;
        } else {
            StringBuilder sb;

            if (maskFormat.indexOf('.') == -1) {
                sb = new StringBuilder(maskFormat);
            } else {
                // Any existing fraction part is dropped and rebuilt: "#,##0.0" with 3 decimals
                // becomes "#,##0.000".
                sb = new StringBuilder(maskFormat.subSequence(0, maskFormat.indexOf('.')));
            }

            if (myDecimal > 0) {
                sb.append(".");

                for (int i = 0; i < myDecimal; i++) {
                    sb.append("0");
                }
            }

            return sb.toString();
        }
    }

    /**
     * Parsea el texto con formato de decimal a un número.
     *
     * @param decimal String
     * @return String
     */
    private String parseDecimalField(final String decimal) {
        if ((".".equals(decimal)) || (",".equals(decimal)) || ("-.".equals(decimal)) || ("-,".equals(decimal))) {
            return null;
        } else {
            try {
                // DecimalFormat parses to BigDecimal so no digit is lost, and the result becomes a
                // plain numeric string without trailing zeros, e.g. "1000" for "1.000,00".
                DecimalFormat format = new DecimalFormat(getMaskFormat(maskFormat, this.decimal));
                format.setParseBigDecimal(true);
                return ((BigDecimal) format.parse(decimal)).stripTrailingZeros().toPlainString();
            } catch (Exception e) {
                AplLogger.LOG.error(e.getLocalizedMessage(), e);

                return null;
            }
        }
    }

    /**
     * Identifica si el primer carácter es un digito.
     *
     * @return boolean
     */
    private boolean startsWithDigit() {
        boolean digit;

        if ((!super.isEmpty()) && (getText().charAt(0) >= '0') && (getText().charAt(0) <= '9')) {
            digit = true;
        } else {
            digit = false;
        }

        return digit;
    }

    /**
     * Identifica si se está tipedo un decimal o no.
     *
     * @return boolean
     */
    private boolean typeDecimal() {
        boolean dec = false;

        String decimalField = getText();
        String texDecimal;

        if ((decimalField.indexOf('.') != -1) || (decimalField.indexOf(',') != -1)) {
            Pattern pat = Pattern.compile(",");
            Matcher mat = pat.matcher(decimalField);
            decimalField = mat.replaceAll(".");

            texDecimal = decimalField.substring(decimalField.indexOf('.') + 1);

            // Blocks a new fraction digit once the count reaches the limit, with the caret after
            // the point and no selection reaching into the fraction.
            if ((getCaretPosition() > decimalField.indexOf('.')) && (texDecimal.length() > decimal - 1)
                    && ((getSelectedText() == null) || (getSelectionEnd() < decimalField.indexOf('.')))) {
                dec = true;
            }
        }

        return dec;
    }

    /**
     * Identifica si se está tipedo un entero o no.
     *
     * @return boolean
     */
    private boolean typeInteger() {
        boolean inte = false;

        String decimalField = getText();

        // Only the integer part is counted, and only while the caret is in it.
        int sep = Math.max(decimalField.indexOf('.'), decimalField.indexOf(','));

        if ((sep == -1) || (getCaretPosition() <= sep)) {
            if (sep != -1) {
                decimalField = decimalField.substring(0, sep);
            }
            // The integer part may be empty when the text starts with a separator.
            if (decimalField.startsWith("-")) {
                // A leading minus is not counted as a digit, so the limit is one character longer.
                if (decimalField.length() > integer) {
                    inte = true;
                }
            } else {
                if (decimalField.length() > integer - 1) {
                    inte = true;
                }
            }
        }

        return inte;
    }

    /**
     * Checks if this value is greater than the value of the given field.
     *
     * @param decimalField the decimal field
     * @return true, if both values exist and this one is greater
     */
    public boolean isGreater(final AplDecimalField decimalField) {
        if ((getValue() != null) && (decimalField.getValue() != null) && (getValue().compareTo(decimalField.getValue()) > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This class is responsible for managing the focus.
     */
    protected class FocusHandler implements FocusListener {

        /** Lee el NumberField con formato string decimal y lo coloca como String numérico (data). */
        @Override
        public void focusGained(final FocusEvent fEv) {
            setHorizontalAlignment(JTextField.LEADING);

            if ((!AplDecimalField.super.isEmpty()) && (AplDecimalField.this.formated)) {
                // Focus-in shows the raw number so the user edits digits without grouping
                // separators.
                setText(parseDecimalField(getText()));

                if (isSelectOnFocus()) {
                    selectAll();
                }
            }

            formated = false;
        }

        /** Lee el NumberField con formato String numérico (data) y lo coloca como String decimal. */
        @Override
        public void focusLost(final FocusEvent fEv) {
            setHorizontalAlignment(JTextField.TRAILING);

            if ((!AplDecimalField.super.isEmpty() && (!formated))) {
                setText(formatDecimalField(getText(), decimal));
            }

            formated = true;
        }
    }

    /**
     * This class is responsible for managing the keyboard.
     */
    class KeyHandler extends KeyAdapter {

        @Override
        public void keyPressed(final KeyEvent keyE) {
            char car = keyE.getKeyChar();

            // Only the first key after a focus-in alignment change switches to editing layout; ','
            // becomes '.' so only one separator form stays in the text.
            if ((getHorizontalAlignment() == JTextField.TRAILING)
                    && ((Character.isDigit(car)) || (car == (char) KeyEvent.VK_BACK_SPACE) || (car == (char) KeyEvent.VK_DELETE) || (car == '.')
                    || (car == ','))) {
                setHorizontalAlignment(JTextField.LEADING);
                setText(getText().replace(',', '.'));
            }
        }

        @Override
        public void keyTyped(final KeyEvent keyE) {
            char car = keyE.getKeyChar();

            if (!AplDecimalField.super.isEmpty()) {
                // Allows a single decimal separator in either form.
                if ((getText().contains(".") || getText().contains(",")) && ((car == '.') || (car == ','))) {
                    keyE.consume();
                }

                // Only without a selection; a selected range may be replaced, so the length limits
                // do not apply.
                if ((typeDecimal()) && (getSelectionStart() == getSelectionEnd())) {
                    if ((car != (char) KeyEvent.VK_BACK_SPACE) && (car != (char) KeyEvent.VK_DELETE) && (car != (char) KeyEvent.VK_ENTER)) {
                        keyE.consume();
                    }
                } else if ((typeInteger()) && (getSelectionStart() == getSelectionEnd())) {
                    if ((car != (char) KeyEvent.VK_BACK_SPACE)
                            && (car != (char) KeyEvent.VK_DELETE) && (car != (char) KeyEvent.VK_ENTER) && (car != ',') && (car != '.')) {
                        keyE.consume();
                    }
                } else {
                    if ((getText().indexOf('.') == -1) && (getText().indexOf(',') == -1)) {
                        if (!getText().startsWith("-") && (!startsWithDigit())) {
                            if (negative) {
                                if ((!Character.isDigit(car)) && (car != (char) KeyEvent.VK_BACK_SPACE) && (car != (char) KeyEvent.VK_DELETE)
                                        && (car != (char) KeyEvent.VK_ENTER) && (car != ',') && (car != '.') && (car != '-')) {
                                    keyE.consume();
                                }
                            } else {
                                if ((!Character.isDigit(car)) && (car != (char) KeyEvent.VK_BACK_SPACE) && (car != (char) KeyEvent.VK_DELETE)
                                        && (car != (char) KeyEvent.VK_ENTER) && (car != ',') && (car != '.')) {
                                    keyE.consume();
                                }
                            }
                        } else if ((!Character.isDigit(car)) && (car != (char) KeyEvent.VK_BACK_SPACE) && (car != (char) KeyEvent.VK_DELETE) && (car != '.')
                                && (car != ',') && (car != (char) KeyEvent.VK_ENTER)) {
                            if (getSelectedText() == null) {
                                // A minus is accepted only when negatives are allowed and the text
                                // has none yet.
                                if (getText().startsWith("-") || (!negative) || (car != '-')) {
                                    keyE.consume();
                                }
                            }
                        }
                    } else {
                        if ((!Character.isDigit(car)) && (car != (char) KeyEvent.VK_BACK_SPACE) && (car != (char) KeyEvent.VK_DELETE)
                                && (car != (char) KeyEvent.VK_ENTER) && ((!negative) || (car != '-'))) {
                            keyE.consume();
                        }
                    }
                }
            } else {
                if ((!Character.isDigit(car)) && (car != (char) KeyEvent.VK_BACK_SPACE) && (car != (char) KeyEvent.VK_DELETE)
                        && (car != (char) KeyEvent.VK_ENTER) && (car != ',') && (car != '.')) {
                    // On empty text the only non-digit extra is a leading minus, and only when
                    // negatives are allowed.
                    if ((!negative) || (car != '-')) {
                        keyE.consume();
                    }
                }
            }
        }
    }
}
