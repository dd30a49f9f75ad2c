package com.midanix.tcap.gui.tools;

import com.midanix.components.AplImageField;
import com.midanix.components.misc.AbstractKeyHandler;

import java.awt.event.KeyEvent;

/**
 * Gestor de teclas del panel de imagen.
 *
 */
public class ImageKeyHandler extends AbstractKeyHandler {

    /**
     * Imagen.
     */
    private final AplImageField img;

    /**
     * Crea un gestor de tecla para las imágenes.
     *
     * @param img imagen.
     */
    public ImageKeyHandler(final AplImageField img) {
        this.img = img;
    }

    @Override
    public void keyPressed(final KeyEvent e) {
        // Códigos de acción devueltos por getAction para la combinación de teclas
        switch (getAction(e.getModifiersEx(), e.getKeyCode())) {
            case 30:
                img.getPopupMenu().copy();
                break;
            case 31:
                img.getPopupMenu().paste();
                break;
            case 33:
                img.getPopupMenu().insertImage();
                break;
            case 32:
                img.getPopupMenu().showImage();
                break;
            case 34:
                img.getPopupMenu().delete();
                break;
            case 39:
                img.getPopupMenu().resizeImage();
                break;
            case 35:
                img.getPopupMenu().originalSize();
                break;
            case 40:
                img.getPopupMenu().flattenImage();
                break;
            // No action mapped: the method returns without consuming the event, so other listeners
            // still receive it.
            case -1:
                return;
            default:
                return;
        }

        e.consume();
    }
}
