package com.midanix.tcap.db.entity;

import java.math.BigDecimal;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Nota}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Nota.class)
public abstract class Nota_ {

	/**
	 * These static fields stay null until the JPA provider has started.
	 */
	public static volatile SingularAttribute<Nota, Long> id;
	public static volatile SingularAttribute<Nota, BigDecimal> nota;
	public static volatile SingularAttribute<Nota, String> codigoBarras;
	public static volatile SingularAttribute<Nota, AlumnoCurso> alumnoCurso;
	public static volatile SingularAttribute<Nota, Examen> examen;
	/**
	 * correccion is the inverse side, and Correccion owns the link.
	 */
	public static volatile SingularAttribute<Nota, Correccion> correccion;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Nota.
	 */
	public static final String ID = "id";
	public static final String NOTA = "nota";
	public static final String CODIGO_BARRAS = "codigoBarras";
	public static final String ALUMNO_CURSO = "alumnoCurso";
	public static final String EXAMEN = "examen";
	public static final String CORRECCION = "correccion";
}
