package com.midanix.tcap.db.entity;

import com.midanix.tcap.db.entity.image.CorreccionImagen;
import com.midanix.tcap.gui.tools.exam.ExTest;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.Digits;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.OptimisticLockType;
import org.hibernate.annotations.OptimisticLocking;

/**
 * Corrección de una hoja de respuestas: el modelo, los recuentos y la matriz de respuestas
 * marcadas (pregunta por respuesta). Comparte el id con su nota.
 */
@Entity
@Table(name = "correccion")
@org.hibernate.annotations.Table(appliesTo = "correccion", comment = "Correcciones de las hojas de respuestas")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "nota", "imagen", "resultados" })
public class Correccion implements Serializable, Cloneable {

	private static final long serialVersionUID = -2836307418866542019L;

	// There is no generator here. MapsId copies the id from nota, so a correction cannot be saved
	// without a grade.
	@Id
	@Column(updatable = false, nullable = false)
	@Setter(AccessLevel.NONE)
	private Long id;

	// Persisting a correction also persists its new grade, whose id it takes.
	@OneToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST, CascadeType.MERGE })
	@JoinColumn(name = "id", foreignKey = @ForeignKey(name = "cor_fk_nota"))
	@MapsId
	private Nota nota;

	// The model is a single digit from 0 to 9. Rows inserted without it get 1 from the database,
	// and builder-made objects get 1 from Builder.Default.
	@Column(name = "modelo", nullable = false, precision = 1)
	@ColumnDefault("1")
	@Digits(integer = 1, fraction = 0)
	@Min(0)
	@Max(9)
	@NotNull
	@Builder.Default
	private int modelo = 1;

	// Hit, miss and blank counts each fit in three digits, 0 to 999.
	@Column(name = "aciertos", nullable = false, precision = 3)
	@ColumnDefault("0")
	@Digits(integer = 3, fraction = 0)
	@Min(0)
	@Max(999)
	@NotNull
	private int aciertos;

	@Column(name = "fallos", nullable = false, precision = 3)
	@ColumnDefault("0")
	@Digits(integer = 3, fraction = 0)
	@Min(0)
	@Max(999)
	@NotNull
	private int fallos;

	@Column(name = "blancos", nullable = false, precision = 3)
	@ColumnDefault("0")
	@Digits(integer = 3, fraction = 0)
	@Min(0)
	@Max(999)
	@NotNull
	private int blancos;

	/**
	 * Respuestas marcadas: una fila por pregunta y una columna por respuesta.
	 */
	@Column(name = "resultados", nullable = false)
	@Lob
	@NotNull
	private Boolean[][] resultados;

	// Removing or replacing the image deletes the old image row on flush. The image side holds the
	// key.
	@OneToOne(mappedBy = "correccion", cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	private CorreccionImagen imagen;

	/**
	 * Asigna la hoja escaneada a la corrección.
	 *
	 * @param ci Imagen de la hoja
	 */
	public void addImagen(final CorreccionImagen ci) {
		// Both sides are set because only the image side is written to the database. A null
		// argument throws NullPointerException.
		this.imagen = ci;
		ci.setCorreccion(this);
	}

	/**
	 * Convierte las marcas leídas de una hoja en la matriz de respuestas del examen.
	 *
	 * @param test Marcas leídas, una fila por pregunta; distinto de cero es marcada
	 * @param dim  Número de preguntas y número de respuestas del examen
	 * @return Matriz de preguntas por respuestas; lo que la hoja no alcanza queda sin marcar
	 */
	public static Boolean[][] getRespuestas(final ExTest test, final Integer[] dim) {
		// For dim {3, 4} and marks {{0, 1}, {1, 0, 0, 0, 1}}, row 0 is {false, true, false,
		// false}, row 1 is {true, false, false, false} with the fifth mark dropped, and row 2 is
		// all false.
		final int[][] marcas = test.getTest();
		// The size comes from dim, not from the marks. A negative entry throws
		// NegativeArraySizeException.
		final Boolean[][] respuestas = new Boolean[dim[0]][dim[1]];
		for (int i = 0; i < dim[0]; i++) {
			for (int j = 0; j < dim[1]; j++) {
				respuestas[i][j] = i < marcas.length && j < marcas[i].length && marcas[i][j] != 0;
			}
		}
		return respuestas;
	}

	@Override
	public int hashCode() {
		// The hash is a constant so an entity stays in its hash bucket when persisting assigns the
		// id. All corrections share one bucket.
		return Correccion.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Correccion)) {
			return false;
		}
		// Two different unsaved instances never compare equal, because a null id matches nothing.
		// The getter is used because a proxy's fields are not loaded.
		return getId() != null && getId().equals(((Correccion) o).getId());
	}
}
