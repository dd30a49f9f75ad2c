package com.midanix.tcap.db.repository;

import static com.midanix.tcap.gui.CorreccionPrueba.nota;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.tcap.db.type.TipoIdentificacion;
import com.midanix.tcap.gui.CorreccionPrueba;
import com.midanix.tcap.gui.CorreccionPrueba.ExamenPrueba;
import com.midanix.tcap.gui.misc.TCapMisc.TipoPlantilla;
import com.midanix.tcap.gui.tools.DatosProceso;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Corrección con la plantilla secundaria: el lector tcap_tmc (el de sustitución, en TCapTmc) lee las
 * hojas, que se corrigen con la clave del examen; las hojas mal leídas y las imágenes que no se
 * reconocen quedan como errores, y el alumno de otro curso se matricula en este (crearAlumno).
 */
class CorreccionSecundariaTest {

	@Test
	void corrigeLasHojasConElLectorSecundario() throws Exception {
		CorreccionPrueba.preparar();
		final ExamenPrueba examen = CorreccionPrueba.nuevoExamen();
		final Path hojas = CorreccionPrueba.hojas(examen);
		final ExamenRepository repositorio = CorreccionPrueba.bean(ExamenRepository.class);

		// The secondary template sends the sheets through the tcap_tmc reader and marks them with
		// the exam's key. The nulls are passed the same way as in the other correction cases.
		final DatosProceso datos = repositorio.corregirTest(null, examen.curso(), examen.examen(), hojas.toString(), TipoIdentificacion.DI,
				TipoPlantilla.SECUNDARIA, null, null, null, null, repositorio.findFormula(examen.id()), false, false);

		// assertEquals on BigDecimal uses equals, which also compares scale, so the marks must be
		// written with three decimals: "10" would not match "10.000".
		assertEquals(new BigDecimal("10.000"), nota(examen, "1001"));
		assertEquals(new BigDecimal("6.667"), nota(examen, "1002"));
		assertEquals(new BigDecimal("1.667"), nota(examen, "1003"));
		assertEquals(new BigDecimal("10.000"), nota(examen, CorreccionPrueba.FUERA_DEL_CURSO));
		// Six images are counted, and one of them is not interpreted. That failure and the invalid
		// sheet are the two entries checked below.
		assertEquals(6, datos.getTotal());
		assertEquals(1, datos.getNoInterpretados());
		// Each failure is an array of fields, and only its DESCRIPCION field is compared.
		final List<String> mensajes = datos.getFallos().stream().map(f -> f[DatosProceso.DESCRIPCION]).toList();
		// The list goes in as the failure message so a wrong count shows what was actually
		// reported.
		assertEquals(2, mensajes.size(), mensajes.toString());
		assertTrue(mensajes.stream().anyMatch(m -> m.contains("hoja06.jpg")), mensajes.toString());
		assertTrue(mensajes.stream().anyMatch(m -> m.contains("no es válido")), mensajes.toString());
		// ProcessExam deja los ficheros del lector con su nombre de reposo
		assertTrue(Files.exists(Path.of(System.getProperty("user.dir"), "TCapTmc", "tcap_tmc.jar")));
	}
}
