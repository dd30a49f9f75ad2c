/*
 * A serializable holder of three Long ids (idCentro, idAsignatura and idCurso) with Lombok
 * accessors; with no explicit constructor, all three start null.
 */
package com.midanix.tcap.gui.beans;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@XStreamAlias("PreguntasBean")
public class PreguntasBean implements Serializable {

    private static final long serialVersionUID = -3358952370186345287L;
    
    private Long idCentro;
    private Long idAsignatura;
    private Long idCurso;
}
