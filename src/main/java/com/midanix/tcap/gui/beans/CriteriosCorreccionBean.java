/*
 * Holds the correction-criteria settings as a mutable, serializable bean: Lombok generates its
 * accessors and XStream uses the alias as its XML element name. The boxed numeric and text fields
 * start null, and the constructor fills in only the criterion and invalidation types.
 */
package com.midanix.tcap.gui.beans;

import com.midanix.tcap.db.type.TipoCriterio;
import com.midanix.tcap.db.type.TipoInvalidado;
import com.midanix.tcap.db.type.TipoParametro;
import com.midanix.tcap.gui.main.TCap;
import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;
import java.math.BigDecimal;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("CriteriosCorreccionBean")
public class CriteriosCorreccionBean implements Serializable {

    private static final long serialVersionUID = 6164072646850515028L;

    private BigDecimal valorV;
    private BigDecimal valorP;
    private BigDecimal valorF;
    private BigDecimal penalizacionIncorrectas;
    private BigDecimal penalizacionBlanco;
    private BigDecimal calificacionMaxima;
    private BigDecimal calificacionMinima;
    private BigDecimal maximaSuspenso;
    private BigDecimal penalizacion;
    private Integer pesosIncorrectas;
    private Integer pesosBlanco;
    private Integer minimoCorrectas;
    private Integer valorN;
    private Integer corte;
    private Integer total;
    private String expresion;
    private String formulaAvanzada;
    private TipoCriterio tipoCriterio;
    private TipoInvalidado tipoInvalidado;
    private TipoParametro tipoParametro;
    /**
     * Primitive, so it starts false, unlike the boxed fields beside it, which stay null until set.
     */
    private boolean penalizacionPorcentaje;

    public CriteriosCorreccionBean() {
        setTipoCriterio(TipoCriterio.ESTANDAR);
        // The default depends on application state when the bean is built: with no project open on
        // the TCap instance it is SUMA_A_TODOS, otherwise ELIMINA.
        setTipoInvalidado(TCap.getInstance().getProyecto() == null ? TipoInvalidado.SUMA_A_TODOS : TipoInvalidado.ELIMINA);
    }

}
