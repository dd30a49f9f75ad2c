/*
 * Checks both FileCrypto schemes. encrypt and decrypt must be deterministic, uppercase hex and
 * reversible, and must return null for null input. decrypt returns null for foreign values, while
 * decrypt2 reads its own format and throws InfrastructureException on the other scheme's output or
 * on a truncated value.
 */
package com.midanix.base.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.midanix.base.exception.InfrastructureException;

import org.junit.jupiter.api.Test;

class FileCryptoTest {

	@Test
	void cifraEnHexadecimalEstableYDescifraLoMismo() {
		final String clave = FileCrypto.encrypt("contraseña");
		assertEquals(clave, FileCrypto.encrypt("contraseña"));
		// 32 hex digits are 16 bytes, a single block for this short password.
		assertTrue(clave.matches("[0-9A-F]{32}"), clave);
		// De 16 a 31 bytes: 64 caracteres, aún válido como clave AES de Derby
		assertEquals(64, FileCrypto.encrypt("profesor.largo@example.com").length());
		assertNotEquals(clave, FileCrypto.encrypt("contraseñA"));

		assertEquals("contraseña", FileCrypto.decrypt(clave));
		assertEquals("", FileCrypto.decrypt(FileCrypto.encrypt("")));
		assertNull(FileCrypto.encrypt(null));
		assertNull(FileCrypto.decrypt(null));
		// Un valor que no es de este cifrado (p. ej. un config.xml ajeno) no se descifra
		assertNull(FileCrypto.decrypt("clave en claro"));
		// Well-formed hex that does not decrypt to a valid value also yields null instead of an
		// exception.
		assertNull(FileCrypto.decrypt("00112233445566778899AABBCCDDEEFF"));
	}

	@Test
	void decrypt2DescifraElCodigoConSuPropioEsquema() {
		assertEquals("583104", FileCrypto.decrypt2("P9TuUvJvlYOYKO27fWiET8+SORWumZGYr1qP5juxpCQ="));
		assertNull(FileCrypto.decrypt2(null));
		// Unlike decrypt, decrypt2 throws on input from the other scheme instead of returning
		// null.
		assertThrows(InfrastructureException.class, () -> FileCrypto.decrypt2(FileCrypto.encrypt("583104")));
		assertThrows(InfrastructureException.class, () -> FileCrypto.decrypt2("P9TuUvJvlYOYKO27fWiET8"));
	}
}
