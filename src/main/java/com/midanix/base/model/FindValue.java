package com.midanix.base.model;

import java.io.Serializable;

/**
 * Valor que devuelve una búsqueda o un importador al formulario que lo pidió.
 */
public class FindValue implements Serializable, Cloneable {

	/**
	 * Cloneable without its own clone: subclasses using Object.clone get shallow copies.
	 */
	private static final long serialVersionUID = 2907016364452211391L;
}
