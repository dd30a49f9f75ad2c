/*
 * Holds one answer's text, LaTeX flag, correctness and optional icon, and orders answers by their
 * id.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.jpa.model.AbstractImagen;
import com.midanix.base.tool.MiscBase;

import javax.swing.ImageIcon;

import lombok.Getter;
import lombok.Setter;

/**
 * Respuesta con su texto, imagen y si es correcta; se ordena por id
 */
public class RespuestaFindValue implements Comparable<RespuestaFindValue>{

    @Getter
    @Setter
    private boolean latex;
    @Getter
    @Setter
    private boolean correcta;
    @Getter
    @Setter
    private ImageIcon imagen;
    @Getter
    @Setter
    private Long id;
    @Getter
    @Setter
    private String texto;

    public RespuestaFindValue(){}

    /**
     * The formula argument sets the latex flag; a null imagen leaves the icon null rather than
     * calling getImagenIcon.
     */
    public RespuestaFindValue(Long id, String texto, boolean formula, boolean correcta, AbstractImagen imagen) {
        this.setId(id);
        this.setTexto(texto);
        this.setLatex(formula);
        this.setCorrecta(correcta);
        if ( imagen != null )
            this.setImagen(imagen.getImagenIcon());
    }

    @Override
    public int compareTo( RespuestaFindValue p) {
        // Only the id takes part, so answers with equal ids compare as 0 whatever their text or
        // correctness.
        return MiscBase.compare( this.getId(), p.getId() );
    }
   
}
