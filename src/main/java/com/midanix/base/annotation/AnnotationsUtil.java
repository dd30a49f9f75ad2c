package com.midanix.base.annotation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * Lectura de las anotaciones de los atributos de una clase. Las pantallas toman de ellas los
 * límites de los campos (longitud, dígitos, máximos).
 */
public final class AnnotationsUtil {

	private static final AnnotationsUtil INSTANCE = new AnnotationsUtil();

	private AnnotationsUtil() {
	}

	public static AnnotationsUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * Devuelve la anotación de un atributo, buscándolo en la clase y en sus superclases.
	 *
	 * @param annotation tipo de la anotación buscada
	 * @param clazz clase que declara o hereda el atributo
	 * @param field nombre del atributo
	 * @return la anotación, o null si el atributo no existe o no la lleva
	 */
	public <A extends Annotation> A getAnnotation(final Class<A> annotation, final Class<?> clazz, final String field) {
		// The first class in the chain that declares the field decides. A subclass field hiding a
		// superclass one returns its own annotation or null, without looking further up. Object is
		// never searched.
		for (Class<?> clase = clazz; clase != null && clase != Object.class; clase = clase.getSuperclass()) {
			try {
				final Field atributo = clase.getDeclaredField(field);
				return atributo.getAnnotation(annotation);
			} catch (final NoSuchFieldException e) {
				// Se sigue por la superclase
			}
		}
		return null;
	}
}
