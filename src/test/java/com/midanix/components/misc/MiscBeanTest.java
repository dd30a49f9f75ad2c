/*
 * Checks that Misc.saveBean and Misc.loadBean round-trip a bean holding a Date and a map of Dates
 * under a temporary home directory, and that every EnumData.FormatoListado constant can be found
 * again from its extension.
 */
package com.midanix.components.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MiscBeanTest {

	/** Bean con un mapa de fechas, como las fechas de copia de cada esquema. */
	public static class CopiasBean implements Serializable {
		private static final long serialVersionUID = 1L;
		private Date ultima;
		private Map<String, Date> fechas;
	}

	@Test
	void lasFechasYLosMapasDeFechasSobrevivenAGuardarYCargarElBean() throws Exception {
		final File home = Files.createTempDirectory("tcap-misc").toFile();
		final String userHome = System.getProperty("user.home");
		try {
			// user.home points at the temporary folder for the whole test and is restored in
			// finally, so later tests in the same JVM see the real value.
			System.setProperty("user.home", home.getPath());
			Misc.setProjectName("proyecto");
			new File(Misc.getHomeDir()).mkdirs();
			final CopiasBean bean = new CopiasBean();
			bean.ultima = new Date(1_700_000_000_000L);
			bean.fechas = new HashMap<>(Map.of("tcap", new Date(1_600_000_000_000L), "otro", new Date(1_650_000_000_000L)));
			Misc.saveBean("copias", bean);
			// La primera carga registra los conversores; la segunda lee lo que ellos escriben
			for (int i = 0; i < 2; i++) {
				final CopiasBean cargado = (CopiasBean) Misc.loadBean(CopiasBean.class, "copias");
				assertEquals(bean.ultima, cargado.ultima);
				// Map equality compares entries only, so the kind of map the loader builds does
				// not matter.
				assertEquals(bean.fechas, cargado.fechas);
				Misc.saveBean("copias", cargado);
			}
		} finally {
			System.setProperty("user.home", userHome);
		}
	}

	@Test
	void elFormatoDeUnListadoSeObtieneDeSuExtension() {
		for (final EnumData.FormatoListado formato : EnumData.FormatoListado.values()) {
			assertEquals(formato, EnumData.FormatoListado.valueOf(formato.getExtension().toUpperCase()));
			assertEquals(formato, EnumData.FormatoListado.get(formato.getExtension()));
		}
		// There is one filter entry per constant, so two formats sharing a key would make the map
		// smaller.
		assertEquals(EnumData.FormatoListado.values().length, EnumData.FormatoListado.getFiltersMap().size());
	}
}
