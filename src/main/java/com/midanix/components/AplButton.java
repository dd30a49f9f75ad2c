package com.midanix.components;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 *
 * The Class AplButton.
 */
public class AplButton extends JPanel {

    private static final long serialVersionUID = -1268851697477434784L;

    private final JButton button;
    private final JLabel label;
    private final JTextPane textPane;
    private Icon icon;
    private String description;
    private String mnemonic;
    private String title;
    private final MouseHandler mouseHandler;

    /**
     * Instantiates a new apl button.
     *
     * @param icon the icon
     * @param title the title
     * @param description the description
     * @param mnemonic the mnemonic
     */
    public AplButton(final String icon, final String title, final String description, final String mnemonic) {
        setPreferredSize(new Dimension(420, 65));

        // The icon cell spans both rows while title and description stack in column 1; the
        // "rel"/"unrel" gaps are MigLayout's platform-relative spacings.
        setLayout(new MigLayout("insets 0,hidemode 3", "rel[fill]unrel[fill]rel", "rel[center][grow,center]rel"));
        setCursor(new Cursor(Cursor.HAND_CURSOR));

        button = new JButton();
        button.setBorder(BorderFactory.createEmptyBorder());
        button.setRolloverEnabled(true);
        button.setRequestFocusEnabled(true);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);

        // Runs before the button is added so it already carries its icon; the button must be built
        // first since setIcon writes to it.
        setIcon(icon);

        add(button, "cell 0 0 1 2");

        label = new JLabel();
        label.setFont(label.getFont().deriveFont(label.getFont().getStyle() | Font.BOLD, label.getFont().getSize() + 2f));
        setTitle(title);

        add(label, "cell 1 0");

        textPane = new JTextPane();
        textPane.setEditable(false);
        textPane.setBackground(UIManager.getColor("Panel.background"));
        textPane.setFont(textPane.getFont().deriveFont(textPane.getFont().getSize() + 1f));

        setDescription(description);

        add(textPane, "cell 1 1,aligny top,growy 0");

        setMnemonic(mnemonic);

        // Created last and attached only by addActionListener, so a button with no listener
        // ignores clicks on the panel and text.
        mouseHandler = new MouseHandler();
    }

    /** Instantiates a new apl button. */
    public AplButton() {
        this(null, null, null, null);
    }

    /**
     * Sets the icon.
     *
     * @param icon the new icon
     */
    public final void setIcon(final String icon) {
        // A null argument yields the name "null.png", so the no-argument constructor still looks
        // up an icon.
        this.icon = MiscComponent.getIcon(icon + ".png");
        MiscComponent.setButtonIcon(button, icon);
    }

    /**
     * Gets the icon.
     *
     * @return the icon
     */
    public Icon getIcon() {
        return icon;
    }

    /**
     * Sets the title.
     *
     * @param title the new title
     */
    public final void setTitle(final String title) {
        this.title = title;

        label.setText(title);
    }

    /**
     * Gets the title.
     *
     * @return the title
     */
    public String getTitle() {
        return title;
    }

    /**
     * Sets the description.
     *
     * @param description the new description
     */
    public final void setDescription(final String description) {
        this.description = description;

        textPane.setText(description);
    }

    /**
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the mnemonic.
     *
     * @param mnemonic the new mnemonic
     */
    public final void setMnemonic(final String mnemonic) {
        this.mnemonic = mnemonic;

        // Only a non-empty mnemonic is set on the button and shown on the label; the no-argument
        // constructor passes null here.
        if (mnemonic != null && !mnemonic.isEmpty()) {
            button.setMnemonic(Misc.getMnemonic(mnemonic));
            label.setDisplayedMnemonic(mnemonic.charAt(0));
        }
    }

    /**
     * Gets the mnemonic.
     *
     * @return the mnemonic
     */
    public String getMnemonic() {
        return mnemonic;
    }

    /**
     * Adds the action listener.
     *
     * @param listener the listener
     */
    public void addActionListener(final ActionListener listener) {
        button.addActionListener(listener);
        // The handler is attached once, so one click on the panel or text fires doClick once
        // however many listeners are added.
        if (!Arrays.asList(getMouseListeners()).contains(mouseHandler)) {
            textPane.addMouseListener(mouseHandler);
            addMouseListener(mouseHandler);
        }
    }

    /**
     * The Class MouseHandler.
     */
    private class MouseHandler extends MouseAdapter {

        @Override
        public void mouseClicked(final MouseEvent e) {
            // Routes panel and text clicks through the button so listeners see the same
            // ActionEvent as a direct press.
            button.doClick();
        }
    }
}
