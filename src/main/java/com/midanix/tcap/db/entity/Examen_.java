package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.type.EstadoExamen;

import java.time.LocalDate;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Examen}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Examen.class)
public abstract class Examen_ {

	/**
	 * These static fields stay null until the JPA provider has started, so code that reads them
	 * during class loading gets null.
	 */
	public static volatile SingularAttribute<Examen, Long> id;
	public static volatile SingularAttribute<Examen, String> descripcion;
	public static volatile SingularAttribute<Examen, LocalDate> fecha;
	public static volatile SingularAttribute<Examen, EstadoExamen> estado;
	public static volatile SingularAttribute<Examen, Curso> curso;
	public static volatile SingularAttribute<Examen, Formula> formula;
	/**
	 * This is a SetAttribute, so criteria queries join modelos as a set.
	 */
	public static volatile SetAttribute<Examen, ModeloExamen> modelos;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Examen.
	 */
	public static final String ID = "id";
	public static final String DESCRIPCION = "descripcion";
	public static final String FECHA = "fecha";
	public static final String ESTADO = "estado";
	public static final String CURSO = "curso";
	public static final String FORMULA = "formula";
	public static final String MODELOS = "modelos";
}
