/*
 * Adds paired question and answer options to the import settings, plus an images path. Each side
 * has a TipoComienzo, a marker character, a following string, and flags for sequential numbering,
 * blank lines and images. Both sides get identical defaults, so changing one side's default leaves
 * the other as it was.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.tcap.gui.misc.TCapMisc;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("ImportarExportarPreguntasBean")
public class ImportarExportarPreguntasBean extends ImportadorBean {

    private static final long serialVersionUID = 1793797758915763426L;
    
    private boolean preguntaSecuencial;
    private boolean respuestaSecuencial;
    private boolean preguntaLineaBlanco;
    private boolean respuestaLineaBlanco;
    private boolean preguntaImagen;
    private boolean respuestaImagen;
    private TCapMisc.TipoComienzo preguntaComienza;
    private TCapMisc.TipoComienzo respuestaComienza;
    private String imagenes;
    private String caracterPregunta;
    private String caracterRespuesta;
    private String preguntaSeguido;
    private String respuestaSeguido;

    public ImportarExportarPreguntasBean() {
        super();
        
        // The images path and the marker and following strings start null, while the inherited TXT
        // format, folder and semicolon separator stay as the parent constructor set them.
        setImagenes(null);
        
        setPreguntaComienza(TCapMisc.TipoComienzo.NUMERICO);
        setCaracterPregunta(null);
        setPreguntaSecuencial(true);
        setPreguntaSeguido(null);
        setPreguntaLineaBlanco(true);
        setPreguntaImagen(false);
        
        setRespuestaComienza(TCapMisc.TipoComienzo.NUMERICO);
        setCaracterRespuesta(null);
        setRespuestaSecuencial(true);
        setRespuestaSeguido(null);
        setRespuestaLineaBlanco(true);
        setRespuestaImagen(false);
    }
}
