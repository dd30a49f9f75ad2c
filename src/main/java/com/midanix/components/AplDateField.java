/*
 * A date input built on ELDateField that sends focus listeners, key listeners, tooltips and input
 * verification to its inner text field. When the field gains focus, FocusHandler removes the
 * slashes so the user edits bare digits. When it loses focus, the text is parsed again and the
 * pattern restored; the date is stored, or focus is asked back if parsing fails. The background
 * follows the nullable and enabled state, and the disabled text colour follows the field type.
 */
package com.midanix.components;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;
import com.eltima.components.ui.ELDateField;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.Date;

import javax.swing.InputVerifier;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 *
 * The Class AplDateField.
 */
public class AplDateField extends ELDateField {

    private static final long serialVersionUID = 338637224054862091L;

    private AbstractAplField.FieldType fieldType = AbstractAplField.FieldType.TEXTO;
    private boolean nullable = true;

    /** Instantiates a new apl date field. */
    public AplDateField() {
        // Heights come from the inner text field, so the composite is no taller than that field.
        setMinimumSize(new Dimension(getMinimumSize().width, getTextField().getMinimumSize().height));
        setPreferredSize(new Dimension(getPreferredSize().width, getTextField().getPreferredSize().height));
        setPattern(MiscComponent.getDateMask());

        getTextField().setFont(getTextField().getFont().deriveFont(Font.BOLD));
        getTextField().setDisabledTextColor(MiscComponent.getColorType(fieldType));
        getTextField().setHorizontalAlignment(JTextField.CENTER);

        getTextField().addFocusListener(new FocusHandler());

        // Because addFocusListener is overridden below to forward to the text field, this listener
        // is attached to the text field itself and not to the panel.
        addFocusListener(new FocusAdapter() {

            @Override
            public void focusGained(final FocusEvent fEv) {
                getTextField().requestFocus();
            }
        });

        // Outside FlatLaf, focus is also marked by the thick border that BorderFocusHandler draws.
        if (!MiscComponent.isFlatLaf()) {
            getTextField().addFocusListener(new BorderFocusHandler());
        }
    }

    @Override
    public void addKeyListener(final KeyListener keyL) {
        synchronized (this) {
            getTextField().addKeyListener(keyL);
        }
    }

    @Override
    public final void addFocusListener(final FocusListener focusListener) {
        synchronized (this) {
            getTextField().addFocusListener(focusListener);
        }
    }

    @Override
    public void setInputVerifier(final InputVerifier inputVerifier) {
        getTextField().setInputVerifier(inputVerifier);
    }

    @Override
    public String getToolTipText() {
        return getTextField().getToolTipText();
    }

    @Override
    public void setToolTipText(final String text) {
        MiscComponent.setToolTip(getTextField(), text);
    }

    /**
     * Gets the field type.
     *
     * @return the field type
     */
    public AbstractAplField.FieldType getFieldType() {
        return fieldType;
    }

    @Override
    public Date getValue() {
        // The date is read from the visible text each time, so it reflects whatever the text field
        // holds at the moment of the call.
        return Misc.formatParseDate(getTextField().getText());
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);

        getTextField().setEnabled(enabled);

        // The background is recomputed after enabling because setNullableBackground branches on
        // isEnabled.
        setNullableBackground();
    }

    /** @see com.midanix.components.AbstractAplField#isEmpty() */
    public boolean isEmpty() {
        // Only the raw text is checked; while focused it holds bare digits with no slashes.
        return getTextField().getText().isEmpty();
    }

    /**
     * PRE: date != null.
     *
     * @param dateField the date field
     * @return boolean
     */
    public boolean isGreater(final AplDateField dateField) {
        // A missing date on either side gives false, and so do equal dates; only a strictly later
        // date gives true.
        if ((getValue() != null) && (dateField.getValue() != null) && (getValue().compareTo(dateField.getValue()) > 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks if is nullable.
     *
     * @return true, if is nullable
     */
    public boolean isNullable() {
        return nullable;
    }

    /**
     * Sets the nullable.
     *
     * @param nullable the new nullable
     */
    public void setNullable(final boolean nullable) {
        this.nullable = nullable;

        setNullableBackground();
    }

    /** Sets the nullable background. */
    private void setNullableBackground() {
        if (isEnabled()) {
            // When enabled, a non-nullable field gets the not-nullable colour and a nullable one
            // the normal text background; when disabled, both get the disabled background.
            getTextField().setBackground((nullable) ? UIManager.getColor("TextField.background") : MiscComponent.getNotNullableColor());
        } else {
            getTextField().setBackground(UIManager.getColor("TextField.disableBackground"));
        }
    }

    /**
     * Sets the field type.
     *
     * @param fieldType the new field type
     * @see com.midanix.components.AbstractAplField#setFieldType(com.midanix.components.AbstractAplField.FieldType)
     */
    public void setFieldType(final AbstractAplField.FieldType fieldType) {
        this.fieldType = fieldType;

        getTextField().setDisabledTextColor(MiscComponent.getColorType(fieldType));
    }

    @Override
    public void requestFocus() {
        super.requestFocus();

        getTextField().requestFocus();
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // A look-and-feel change resets the font, so bold is applied again from TextField.font.
        getTextField().setFont(UIManager.getFont("TextField.font").deriveFont(Font.BOLD));
    }

    /**
     * This class is responsible for managing the focus.
     */
    protected class FocusHandler implements FocusListener {

        @Override
        public void focusGained(final FocusEvent e) {
            String value = getTextField().getText();

            if (value.indexOf('/') != -1) {
                if (value.length() == 10) {
                    // For a ten-character date such as "05/03/2024", this takes the two characters
                    // after the last slash ("20"); if they equal Misc.getYearBeginning, "/20" is
                    // removed, giving "05/03/24" and then "050324".
                    String year = value.substring(value.lastIndexOf('/') + 1, value.length() - 2);

                    if (year.equals(Misc.getYearBeginning())) {
                        value = value.replace("/20", "/");
                    }
                }
            }

            getTextField().setText(value.replace("/", ""));
            getTextField().setHorizontalAlignment(JTextField.LEADING);

            // Selecting all lets the first keystroke replace the whole date.
            if (value.length() != 0) {
                getTextField().selectAll();
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            // Empty text clears the value to null; otherwise the digits are parsed as a date.
            if (getTextField().getText().length() == 0) {
                setPattern(MiscComponent.getDateMask());
                setValue(null);
            } else {
                Date value = Misc.formatParseDate(getTextField().getText());

                setPattern(MiscComponent.getDateMask());

                // Unparseable text is left as typed and focus is requested back, so the user stays
                // in the field.
                if (value == null) {
                    getTextField().requestFocus();
                } else {
                    setValue(value);
                }
            }

            // Centred alignment is restored whatever the outcome, reversing the leading alignment
            // set on focus gain.
            getTextField().setHorizontalAlignment(JTextField.CENTER);
        }
    }

    /**
     * This class is responsible for drawing the thick border.
     */
    private class BorderFocusHandler implements FocusListener {

        private Border border = null;

        @Override
        public void focusGained(final FocusEvent e) {
            if (isEnabled()) {
                // The current border is kept so focusLost can restore it; if focus was gained
                // while disabled, nothing is kept and the look-and-feel border is used.
                border = ((JTextField) e.getComponent()).getBorder();

                getTextField().setBorder(new LineBorder(MiscComponent.getBorderColor(), 3));
            }
        }

        @Override
        public void focusLost(final FocusEvent e) {
            getTextField().setBorder(border == null ? UIManager.getBorder("JFormattedTextField.border") : border);
        }
    }
}
