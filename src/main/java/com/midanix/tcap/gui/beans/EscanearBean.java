/*
 * Keeps scanning options as a serializable, XStream-aliased bean with Lombok accessors, and the
 * constructor gives each of its three fields a default.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.components.misc.Misc;
import com.midanix.tcap.db.type.TipoPapel;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("EscanearBean")
public class EscanearBean implements Serializable {

    private static final long serialVersionUID = 8169236124442112724L;

    private boolean autoalimentacion;
    private String directorioEscaneos;
    private TipoPapel tipoPapel;

    public EscanearBean() {
        // The default user folder is read once, at construction, and stored.
        setDirectorioEscaneos(Misc.getDefaultUserFolder());
        setTipoPapel(TipoPapel.DIN_A4);
        setAutoalimentacion(true);
    }

}
