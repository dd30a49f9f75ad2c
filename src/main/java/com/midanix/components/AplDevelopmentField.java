package com.midanix.components;

import com.midanix.components.misc.Misc;
import com.midanix.components.misc.MiscComponent;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Campo de un código que se desarrolla con una máscara: al salir del campo, un código como
 * {@code "43.5"} se completa con ceros en el punto hasta la longitud de la máscara.
 *
 * @see Misc#develop(String, String)
 */
public class AplDevelopmentField extends AplTextField {

	private static final long serialVersionUID = -8361097145011722163L;

	/** Máscara con la que se desarrolla el código. */
	public enum DevelopmentFieldType {
		/** Cuenta: máscara {@link MiscComponent#getAccountDevelopment()}. */
		ACCOUNT,
		/** Sección: máscara {@link MiscComponent#getSectionDevelopment()}. */
		SECTION
	}

	private DevelopmentFieldType development = DevelopmentFieldType.ACCOUNT;

	/** Crea el campo con la máscara de cuenta. */
	public AplDevelopmentField() {
		addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(final FocusEvent e) {
				// Temporary focus losses are ignored, and an empty field is left empty instead of
				// being filled from the mask.
				if (!e.isTemporary() && !isEmpty()) {
					// The mask is read when focus leaves, so a later setDevelopment applies from
					// the next expansion on.
					setText(Misc.develop(getText(), getMascara()));
				}
			}
		});
	}

	/**
	 * Establece la máscara con la que se desarrolla el código.
	 *
	 * @param development Tipo de máscara.
	 */
	public void setDevelopment(final DevelopmentFieldType development) {
		this.development = development;
	}

	private String getMascara() {
		// Any value other than ACCOUNT, including null, uses the section mask.
		return development == DevelopmentFieldType.ACCOUNT ? MiscComponent.getAccountDevelopment() : MiscComponent.getSectionDevelopment();
	}
}
