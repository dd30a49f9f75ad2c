/*
 * JPA static metamodel for PreguntaDesarrolloEnExamen, giving typed attribute handles and plain
 * name constants for building criteria queries on its persistent fields, with no entry for the
 * transient comparable field.
 */
package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.PreguntaDesarrolloEnExamenImagen;
import com.midanix.tcap.db.type.TipoPregunta;

import java.math.BigDecimal;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(PreguntaDesarrolloEnExamen.class)
public abstract class PreguntaDesarrolloEnExamen_ {

	/**
	 * These handles are filled in by the JPA provider when the persistence unit starts and stay
	 * null before that, so they must not be read during static initialisation.
	 */
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, TipoPregunta> tipo;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, Boolean> basica;
	public static volatile SetAttribute<PreguntaDesarrolloEnExamen, CriterioEnExamen> criterios;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, String> cuestion;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, String> observaciones;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, BigDecimal> valor;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, PreguntaDesarrolloEnExamenImagen> imagen;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, Examen> examen;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, Long> id;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, Integer> orden;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, Boolean> latex;
	public static volatile SingularAttribute<PreguntaDesarrolloEnExamen, Pregunta> pregunta;

	/**
	 * Each constant equals the entity's Java field name, for APIs that take attribute names as
	 * strings rather than metamodel handles.
	 */
	public static final String TIPO = "tipo";
	public static final String BASICA = "basica";
	public static final String CRITERIOS = "criterios";
	public static final String CUESTION = "cuestion";
	public static final String OBSERVACIONES = "observaciones";
	public static final String VALOR = "valor";
	public static final String IMAGEN = "imagen";
	public static final String EXAMEN = "examen";
	public static final String ID = "id";
	public static final String ORDEN = "orden";
	public static final String LATEX = "latex";
	public static final String PREGUNTA = "pregunta";

}
