/*
 * Stores one exam's answer grid, 140 rows of 5 ints by default, plus question and answer counts.
 * equals and hashCode use the counts and the grid content but not the ok flag.
 */
package com.midanix.tcap.gui.tools.exam;

import java.io.Serial;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Builder
@AllArgsConstructor
@NoArgsConstructor
@Getter
@Setter
@ToString
public class ExTest implements Serializable {

	@Serial
	private static final long serialVersionUID = -1625527355051691607L;

	private boolean ok;
	private long preguntas;
	private long respuestas;

	@Builder.Default
	private int[][] test = new int[140][5];

	/**
	 * The argument order is value, then row, then column, and indices outside the grid throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public void setTest(int valor, int y, int x) {
		this.test[y][x] = valor;
	}

	public void setTestFalse() {
		// Replaces every row with a new zeroed array of the same length, so the grid keeps its
		// shape.
		Arrays.setAll(this.test, i -> new int[test[i].length]);
	}

	@Override
	public int hashCode() {
		return Objects.hash(preguntas, respuestas, Arrays.deepHashCode(test));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		var that = (ExTest) o;
		return Objects.equals(preguntas, that.getPreguntas()) && Objects.equals(respuestas, that.getRespuestas()) && Arrays.deepEquals(test, that.test);
	}
}
