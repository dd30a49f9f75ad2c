package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Etiquetas de las preguntas. El nombre es la clave; en los textos las etiquetas van separadas por
 * blancos (o comas).
 */
@Entity
@Table(name = "etiqueta")
@org.hibernate.annotations.Table(appliesTo = "etiqueta", comment = "Etiquetas de las preguntas")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "preguntas")
public class Etiqueta implements Serializable, Comparable<Etiqueta> {

	private static final long serialVersionUID = -1032480412679581217L;

	/**
	 * The name is the primary key, so renaming a tag means a different row. It cannot be done by
	 * editing this field.
	 */
	@Id
	@Column(name = "nombre", nullable = false, length = 50)
	@NotNull
	@Size(max = 50)
	private String nombre;

	/**
	 * This is the inverse side. Adding a question here is not stored unless the question's tag set
	 * changes too.
	 */
	@ManyToMany(mappedBy = "etiquetas")
	@Builder.Default
	private Set<Pregunta> preguntas = new HashSet<>();

	/**
	 * Constructor.
	 *
	 * @param nombre Nombre de la etiqueta
	 */
	public Etiqueta(final String nombre) {
		this.nombre = nombre;
		this.preguntas = new HashSet<>();
	}

	/**
	 * Convierte un texto en etiquetas; los términos vacíos se descartan.
	 *
	 * @param texto Texto con las etiquetas separadas por blancos o comas
	 * @return Etiquetas, vacío si no hay texto
	 */
	public static Set<Etiqueta> convertToSet(final String texto) {
		if (texto == null) {
			return new HashSet<>();
		}
		// For " a, b  c" the split gives {"", "a", "b", "c"}. The leading empty term is dropped,
		// and repeated names collapse into one tag because equality is by name.
		return Arrays.stream(texto.split("[\\s,]+")).filter(t -> !t.isEmpty()).map(Etiqueta::new)
				.collect(Collectors.toCollection(HashSet::new));
	}

	/**
	 * Convierte las etiquetas en un texto, ordenadas por nombre y separadas por un blanco.
	 *
	 * @param etiquetas Etiquetas
	 * @return Texto, vacío si no hay etiquetas
	 */
	public static String convertToString(final Set<Etiqueta> etiquetas) {
		if (etiquetas == null) {
			return "";
		}
		// The tree set sorts and removes duplicate names, so {b, a} becomes "a b".
		return etiquetas.stream().map(Etiqueta::getNombre).collect(Collectors.toCollection(TreeSet::new)).stream()
				.collect(Collectors.joining(" "));
	}

	/** Orden por nombre (SeleccionarEtiquetas las devuelve en un TreeSet). */
	@Override
	public int compareTo(final Etiqueta otra) {
		// A tag with a null name throws NullPointerException here.
		return getNombre().compareTo(otra.getNombre());
	}

	// The name is the key, so two tags with the same name are the same tag.
	@Override
	public int hashCode() {
		// This agrees with compareTo, so hash sets and tree sets see the same tags as duplicates.
		return Objects.hashCode(getNombre());
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Etiqueta)) {
			return false;
		}
		return Objects.equals(getNombre(), ((Etiqueta) o).getNombre());
	}
}
