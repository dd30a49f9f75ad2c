/*
 * Exposes one shared Log4j logger, named com.midanix, that other classes import statically as LOG.
 */
package com.midanix.base.aspect;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logger común de la aplicación.
 */
public final class AplLogger {

	public static final Logger LOG = LogManager.getLogger("com.midanix");

	private AplLogger() {
	}
}
