/*
 * Records one failed grade assignment for an exam: the DNI and identifier that were read, a
 * message, and whichever of student, course and grade could be linked. Only the exam is required,
 * so an error can be stored even when nothing was matched. With dirty optimistic locking and
 * dynamic update, an update sends only the changed columns and checks their old values, without a
 * version column. No equals or hashCode is overridden, so two instances are equal only if they are
 * the same object.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.validation.constraints.Digits;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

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
 * Errores al asignar a un alumno la nota de una hoja corregida. El alumno y la nota pueden faltar.
 */
@Entity
@Table(name = "asignar_error",
       indexes = { @Index(name = "ase_idx_examen", columnList = "examen_id"),
                   @Index(name = "ase_idx_curso", columnList = "curso_id") })
@org.hibernate.annotations.Table(appliesTo = "asignar_error", comment = "Errores de la asignación de notas")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = { "alumno", "curso", "nota", "examen" })
public class AsignarError implements Serializable, Cloneable {

	private static final long serialVersionUID = -4650813316932581016L;

	// allocationSize 1 takes one sequence value per insert, and the column default uses the same
	// sequence when the id is left out.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "asignarErrorSequence", sequenceName = "ase_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "asignarErrorSequence")
	@ColumnDefault("(next value for ase_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	// Unlike Alumno.dni this may be null and has no unique constraint, so the same DNI can appear
	// in many errors; the 20-character limit matches.
	@Column(name = "dni", length = 20)
	@Size(max = 20)
	private String dni;

	// Same nine-digit limit as Alumno.identificador, so any value read into it fits that column.
	@Column(name = "identificador", precision = 9)
	@Digits(integer = 9, fraction = 0)
	private Integer identificador;

	@Column(name = "mensaje", length = 512)
	@Size(max = 512)
	private String mensaje;

	// Nullable and lazy: the row can exist without a student, and the student is loaded only when
	// the getter is used on an open session.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "alumno_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "ase_fk_alumno"))
	private Alumno alumno;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "curso_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "ase_fk_curso"))
	private Curso curso;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "nota_id", referencedColumnName = "id", foreignKey = @ForeignKey(name = "ase_fk_nota"))
	private Nota nota;

	// Required both by the schema and by validation; ase_idx_examen supports fetching every error
	// of one exam.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "ase_fk_examen"))
	@NotNull
	private Examen examen;
}
