package com.midanix.components.type;

/**
 * Tipo de operación DML registrada en las tablas de auditoría.
 */
public enum DmlType {

	/**
	 * Constant order sets the ordinals, so reordering changes any value stored by ordinal.
	 */
	INSERT,
	UPDATE,
	DELETE
}
