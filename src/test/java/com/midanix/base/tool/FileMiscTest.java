/*
 * Checks two FileMisc helpers. The first splits an SQL script, read from a stream, into its
 * statements. The second swaps the byte order of an int and a double.
 */
package com.midanix.base.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileMiscTest {

	@Test
	void getStatementsSeparaPorPuntoYComaFueraDeComillas() throws IOException {
		// The script has a comment line, a semicolon inside single quotes and one inside double
		// quotes, and "--" inside quotes. The expected list shows the comment line dropped and
		// each statement trimmed and stripped of its semicolon. The last statement is kept even
		// though no semicolon ends it.
		final String guion = "-- actualización 4.1.10\n"
				+ "UPDATE DBINFO SET DB_VERSION = '4.1;10';\n"
				+ "OPTIONAL;\n"
				+ "  JAVA_PROCEDURE formulas ;\n"
				+ "INSERT INTO T VALUES ('a--b', \"c;d\")";
		final List<String> sentencias = FileMisc.getInstance()
				.getStatements(new ByteArrayInputStream(guion.getBytes(StandardCharsets.UTF_8)));
		assertEquals(List.of("UPDATE DBINFO SET DB_VERSION = '4.1;10'", "OPTIONAL", "JAVA_PROCEDURE formulas",
				"INSERT INTO T VALUES ('a--b', \"c;d\")"), sentencias);
	}

	@Test
	void reverseCambiaElOrdenDeLosBytes() {
		// Twelve bytes hold one 4-byte int and one 8-byte double, both written little-endian.
		final ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putInt(40).putDouble(7.5);
		// Only the reads after this switch to big-endian, and rewind resets the position to 0
		// without clearing the bytes. So getInt and getDouble return byte-swapped values, and
		// reverse must give back exactly 40 and 7.5.
		buffer.order(ByteOrder.BIG_ENDIAN).rewind();
		assertEquals(40, FileMisc.getInstance().reverse(buffer.getInt()));
		assertEquals(7.5, FileMisc.getInstance().reverse(buffer.getDouble()));
	}
}
