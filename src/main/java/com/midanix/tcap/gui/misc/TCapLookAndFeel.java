/*
 * Installs the application's Swing look and feel and then overrides selected UI defaults.
 * FlatLightLaf is tried first, and the platform look and feel is used if it fails. The colour
 * overrides are applied only after a look and feel is installed. Two helpers read the defaults
 * back for inspection.
 */
package com.midanix.tcap.gui.misc;

import com.midanix.components.misc.MiscComponent;
import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Color;
import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

public class TCapLookAndFeel {
	public static void setLookAndFeel() {
		try {
			// A failure in the platform fallback jumps to the catch below, so the overrides in
			// setUIDefaults are then skipped; errors are printed, never rethrown.
			if (!setDefaultLookAndFeel())
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			setUIDefaults();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false instead of throwing, so the caller can try the platform look and feel.
	 */
	private static boolean setDefaultLookAndFeel() {
		try {
			UIManager.setLookAndFeel(new FlatLightLaf());
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * These are the installed look and feel's own defaults, so values added through UIManager.put
	 * may not appear here.
	 */
	public static UIDefaults getUIDefaults() {
		return UIManager.getLookAndFeel().getDefaults();
	}

	private static void setUIDefaults() {
		/* BUTTON */
		UIManager.put("Button.defaultButtonFollowsFocus", true);
		
		/* COMPONENT */
		UIManager.put("Component.hideMnemonics", false);
		UIManager.put("Component.innerFocusWidth", 1);
		// Focus rings and focused borders use the border colour, while selections below use the
		// focus colour.
		UIManager.put("Component.focusedBorderColor", MiscComponent.getBorderColor());
		UIManager.put("Component.focusColor", MiscComponent.getBorderColor());

		/* OTHERS */
		UIManager.put("ProgressBar.foreground", MiscComponent.getFocusColor());

		// Selection color
		UIManager.put("ComboBox.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("EditorPane.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("FormattedTextField.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("List.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("PasswordField.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("ProgressBar.selectionBackground", MiscComponent.getFocusColor());
		// Tables are the exception, using TCapMisc.TABLE_SELECTED_COLOR rather than the focus
		// colour.
		UIManager.put("Table.selectionBackground", TCapMisc.TABLE_SELECTED_COLOR);
		UIManager.put("TextArea.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("TextField.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("TextPane.selectionBackground", MiscComponent.getFocusColor());
		UIManager.put("Tree.selectionBackground", MiscComponent.getFocusColor());
		
		// Other components color
		UIManager.put("TabbedPane.underlineColor", MiscComponent.getFocusColor());
		UIManager.put("TabbedPane.inactiveUnderlineColor", MiscComponent.getFocusColor());
		
		// Keep combobox text black when it is disabled.
		UIManager.put("ComboBox.disabledForeground", Color.BLACK);
	}

	public static void showUIDefaults() {
		// UIManager.getDefaults includes the values set in setUIDefaults, and keys come out in no
		// fixed order.
		UIDefaults defaults = UIManager.getDefaults();
		Enumeration<Object> en = defaults.keys();
		while (en.hasMoreElements()) {
			Object key = en.nextElement();
			System.out.println(key + ": " + defaults.get(key));
		}
	}
}
