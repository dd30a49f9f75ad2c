/*
 * Typed attribute handles for building Criteria queries over Alumno, plus the same names as
 * strings for paths built from text. Each attribute stays null until the persistence unit starts,
 * so a query built before then has no attribute to use.
 */
package com.midanix.tcap.db.entity;

import com.midanix.components.type.TipoSexo;
import com.midanix.tcap.db.entity.image.AlumnoImagen;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Alumno}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Alumno.class)
public abstract class Alumno_ {

	public static volatile SingularAttribute<Alumno, Long> id;
	public static volatile SingularAttribute<Alumno, String> dni;
	public static volatile SingularAttribute<Alumno, Integer> identificador;
	public static volatile SingularAttribute<Alumno, String> niu;
	public static volatile SingularAttribute<Alumno, String> nombre;
	public static volatile SingularAttribute<Alumno, String> apellidos;
	public static volatile SingularAttribute<Alumno, String> correo;
	public static volatile SingularAttribute<Alumno, String> movil;
	public static volatile SingularAttribute<Alumno, String> observaciones;
	public static volatile SingularAttribute<Alumno, TipoSexo> sexo;
	/**
	 * The metamodel declares Boolean, the wrapper of the entity's primitive boolean field.
	 */
	public static volatile SingularAttribute<Alumno, Boolean> enviarCorreo;
	public static volatile SingularAttribute<Alumno, AlumnoImagen> imagen;
	/**
	 * As a SetAttribute, this is the handle for joining from a student to its enrollments.
	 */
	public static volatile SetAttribute<Alumno, AlumnoCurso> cursos;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Alumno.
	 */
	public static final String ID = "id";
	/**
	 * These strings match Java field names, not column names; a wrong name is only noticed when
	 * the query runs, not at compile time.
	 */
	public static final String DNI = "dni";
	public static final String IDENTIFICADOR = "identificador";
	public static final String NIU = "niu";
	public static final String NOMBRE = "nombre";
	public static final String APELLIDOS = "apellidos";
	public static final String CORREO = "correo";
	public static final String MOVIL = "movil";
	public static final String OBSERVACIONES = "observaciones";
	public static final String SEXO = "sexo";
	/**
	 * This is the field name enviarCorreo; the column es_enviar_correo is never used in paths.
	 */
	public static final String ENVIAR_CORREO = "enviarCorreo";
	public static final String IMAGEN = "imagen";
	public static final String CURSOS = "cursos";
}
