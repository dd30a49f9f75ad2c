package com.midanix.base.dao.jpa;

import java.util.Optional;

import org.springframework.data.domain.AuditorAware;

/**
 * Usuario que queda registrado en la auditoría de los cambios.
 */
public class AuditorAwareImpl implements AuditorAware<String> {

	/**
	 * Usuario de la sesión; se fija al conectar con la base de datos.
	 */
	public static String USER;

	@Override
	public Optional<String> getCurrentAuditor() {
		// Empty until USER is set, so changes saved before connecting carry no auditor.
		return Optional.ofNullable(USER);
	}
}
