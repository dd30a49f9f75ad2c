/*
 * Holds one exam result as a serializable bean: the linked ExExamen, source file name and image,
 * flags, grade, and per-entry hit, miss and blank tables with their totals. Lombok supplies the
 * builder, constructors, accessors and toString, while equals and hashCode are written by hand
 * over one shared field set.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.base.tool.ImageUtilities;

import java.io.IOException;
import java.io.Serial;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Objects;

import javax.swing.ImageIcon;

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
public class ExResultado implements Serializable {

	@Serial
	private static final long serialVersionUID = -5717228826496402879L;

	@Builder.Default
	private ExExamen examen = new ExExamen();

	private String fileName;
	@ToString.Exclude
	private ImageIcon imagen;

	private boolean multiTest;
	private boolean ctotal;
	private boolean corregir;
	private BigDecimal nota;

	/**
	 * Each count table is two rows of 140 ints, and the builder supplies a fresh zeroed table when
	 * none is given.
	 */
	@Builder.Default
	private int[][] aciertos = new int[2][140];
	private int totalAciertos;

	@Builder.Default
	private int[][] fallos = new int[2][140];
	private int totalFallos;

	@Builder.Default
	private int[][] blancos = new int[2][140];
	private int totalBlancos;

	private boolean dniModificado;
	private boolean nombreModificado;

	/**
	 * Any failure while loading is caught and leaves imagen null instead of reaching the caller.
	 */
	public void setImagen(final String filepath) throws IOException {
		try {
			imagen = ImageUtilities.getImageIcon(filepath);
		} catch (Exception e) {
			imagen = null;
		}
	}

	public void setImagen(final ImageIcon imageIcon) {
		imagen = imageIcon;
	}

	/**
	 * Hashes exactly the fields that equals compares, so imagen, ctotal and the two modification
	 * flags affect neither. deepHashCode hashes the nested arrays by content, matching deepEquals.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(Arrays.deepHashCode(aciertos), Arrays.deepHashCode(blancos), corregir, examen, Arrays.deepHashCode(fallos), fileName, multiTest, nota, totalAciertos, totalBlancos,
				totalFallos);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof final ExResultado other)) {
			return false;
		}
		// The class check makes a subclass instance unequal even after the pattern match above
		// succeeds.
		if (getClass() != obj.getClass() || !Arrays.deepEquals(aciertos, other.aciertos) || !Arrays.deepEquals(blancos, other.blancos)) {
			return false;
		}
		if (corregir != other.corregir || !Objects.equals(examen, other.examen) || !Arrays.deepEquals(fallos, other.fallos) || !Objects.equals(fileName, other.fileName)) {
			return false;
		}
		if (multiTest != other.multiTest) {
			return false;
		}
		if (!Objects.equals(nota, other.nota)) {
			return false;
		}
		if (totalAciertos != other.totalAciertos) {
			return false;
		}
		if (totalBlancos != other.totalBlancos) {
			return false;
		}
		return totalFallos == other.totalFallos;
	}
}
