/*
 * Maps one row of codigo_barras: a first and a last code, each up to 20 characters, tied to one
 * exam through a required foreign key. Hibernate writes only set or changed columns, and dirty
 * optimistic locking puts the old values of the changed columns in the update's WHERE clause
 * instead of using a version column. The indexes on examen_id and codigo_inicial serve lookups by
 * exam and by first code.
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
 * Rangos de códigos de barras generados para las hojas de un examen.
 */
@Entity
@Table(name = "codigo_barras",
       indexes = { @Index(name = "cdb_idx_examen", columnList = "examen_id"),
                   @Index(name = "cdb_idx_codigo_inicial", columnList = "codigo_inicial") })
@org.hibernate.annotations.Table(appliesTo = "codigo_barras", comment = "Códigos de barras generados por examen")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "examen")
public class CodigoBarras implements Serializable, Cloneable {

	private static final long serialVersionUID = 5187094380036152227L;

	// The key comes from cdb_sequence, one value per insert because the allocation size is 1. The
	// column default gives rows inserted outside JPA a value from the same sequence, and no setter
	// is generated, so only the provider assigns it.
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "codigoBarrasSequence", sequenceName = "cdb_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "codigoBarrasSequence")
	@ColumnDefault("(next value for cdb_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	// A null value or one over 20 characters fails Bean Validation before the database's NOT NULL
	// and length limits are reached.
	@Column(name = "codigo_inicial", nullable = false, length = 20)
	@NotNull
	@Size(max = 20)
	private String codigoInicial;

	@Column(name = "codigo_final", nullable = false, length = 20)
	@NotNull
	@Size(max = 20)
	private String codigoFinal;

	// Loaded lazily, so reading a range does not fetch its exam; toString leaves the exam out so
	// that printing does not load it.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "examen_id", referencedColumnName = "id", nullable = false,
	            foreignKey = @ForeignKey(name = "cdb_fk_examen"))
	@NotNull
	private Examen examen;
}
