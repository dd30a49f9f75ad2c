package com.midanix.base.type;

/**
 * Permisos de un formulario. Cada permiso es un bit; CONTROL_TOTAL los reúne todos.
 */
public enum Permiso {

	CONSULTA(1),
	ALTA(2),
	BAJA(4),
	MODIFICACION(8),
	CONTROL_TOTAL(15);

	private final int bits;

	Permiso(final int bits) {
		this.bits = bits;
	}

	/**
	 * Indica si este permiso incluye otro.
	 *
	 * @param permiso permiso pedido
	 * @return true si todos los bits del permiso pedido están en éste
	 */
	public boolean contain(final Permiso permiso) {
		// Example: CONTROL_TOTAL (15) contains BAJA (4) because 15 & 4 == 4. CONSULTA (1) does not
		// contain ALTA (2) because 1 & 2 == 0. A null permission gives false.
		return permiso != null && (bits & permiso.bits) == permiso.bits;
	}
}
