package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.CentroImagen;

import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

/**
 * Metamodelo de la entidad {@link Centro}; el proveedor JPA rellena los atributos al arrancar.
 */
@StaticMetamodel(Centro.class)
public abstract class Centro_ {

	/**
	 * Each attribute stays null until the JPA provider initialises the metamodel, so reading one
	 * from a static initialiser that runs earlier gives null.
	 */
	public static volatile SingularAttribute<Centro, Long> id;
	public static volatile SingularAttribute<Centro, String> codigo;
	public static volatile SingularAttribute<Centro, String> nombre;
	public static volatile SingularAttribute<Centro, CentroImagen> imagen;
	public static volatile SetAttribute<Centro, Asignatura> asignaturas;

	/**
	 * Nombres de los atributos para las rutas por texto; deben coincidir con los campos de Centro.
	 */
	public static final String ID = "id";
	/**
	 * Changing a field name in Centro also means changing the constant here, or text-based paths
	 * fail when the query runs.
	 */
	public static final String CODIGO = "codigo";
	public static final String NOMBRE = "nombre";
	public static final String IMAGEN = "imagen";
	public static final String ASIGNATURAS = "asignaturas";
}
