package com.midanix.tcap.db.entity;

import com.midanix.base.tool.MiscBase;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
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
 * Grupos de usuarios. Los cursos del grupo son los que apuntan a él (curso.grupo_id); los cambios
 * de cursos se apuntan aquí y los aplica GrupoRepository.update.
 */
@Entity
@Table(name = "grupo", uniqueConstraints = @UniqueConstraint(name = "grp_unq_codigo", columnNames = "codigo"))
@org.hibernate.annotations.Table(appliesTo = "grupo", comment = "Grupos de usuarios")
@DynamicInsert
@DynamicUpdate
@OptimisticLocking(type = OptimisticLockType.DIRTY)
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString(exclude = "usuarios")
public class Grupo implements Serializable, Cloneable {

	private static final long serialVersionUID = 8807613360451960273L;

	/**
	 * The id comes only from grp_sequence and has no setter. With allocationSize 1, every insert
	 * takes the next sequence value, the same series the column default uses for rows inserted by
	 * SQL.
	 */
	@Id
	@Column(updatable = false, nullable = false)
	@SequenceGenerator(name = "grupoSequence", sequenceName = "grp_sequence", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "grupoSequence")
	@ColumnDefault("(next value for grp_sequence)")
	@Setter(AccessLevel.NONE)
	private Long id;

	@Column(name = "codigo", nullable = false, length = 10)
	@NotNull
	@Size(max = 10)
	private String codigo;

	@Column(name = "nombre", nullable = false, length = 90)
	@NotNull
	@Size(max = 90)
	private String nombre;

	// With orphanRemoval a membership taken out of the set is deleted on flush.
	@OneToMany(mappedBy = "grupo", cascade = { CascadeType.PERSIST, CascadeType.MERGE }, orphanRemoval = true)
	@Builder.Default
	private Set<UsuarioGrupo> usuarios = new HashSet<>();

	/**
	 * Ids de cursos que pasan a este grupo al guardarlo.
	 */
	@Transient
	@Setter(AccessLevel.NONE)
	@Builder.Default
	private Set<Long> cursosAnadidos = new HashSet<>();

	/**
	 * Ids de cursos que dejan este grupo al guardarlo.
	 */
	@Transient
	@Setter(AccessLevel.NONE)
	@Builder.Default
	private Set<Long> cursosQuitados = new HashSet<>();

	/**
	 * Asigna el usuario al grupo o, si ya lo está, cambia su condición de coordinador.
	 *
	 * @param usuario     Usuario
	 * @param coordinador Indica si coordina el grupo
	 */
	public void addUsuario(final Usuario usuario, final boolean coordinador) {
		// Reusing an existing membership keeps the set free of duplicate users. Matching relies on
		// Usuario.equals, so an unsaved user matches only the same instance.
		for (final UsuarioGrupo ug : this.usuarios) {
			if (ug.getUsuario().equals(usuario)) {
				ug.setCoordinador(coordinador);
				return;
			}
		}
		// The new membership is inserted through the PERSIST cascade when the group is saved.
		this.usuarios.add(new UsuarioGrupo(usuario, this, coordinador));
	}

	public void removeUsuario(final Usuario usuario) {
		// This removes every membership of that user and does nothing if there is none.
		this.usuarios.removeIf(ug -> ug.getUsuario().equals(usuario));
	}

	/**
	 * Devuelve los usuarios del grupo ordenados por código, cada uno con su condición de coordinador.
	 *
	 * @return Usuarios del grupo
	 */
	public List<Usuario> getUsuariosOrdenados() {
		return this.usuarios.stream().map(ug -> {
			// The flag is copied onto the shared Usuario's transient field, so it reflects the
			// last group the user was read through.
			ug.getUsuario().setCoordinador(ug.isCoordinador());
			return ug.getUsuario();
		}).sorted((u1, u2) -> MiscBase.compare(u1.getCodigo(), u2.getCodigo())).collect(Collectors.toList());
	}

	public void addCurso(final Long idCurso) {
		// Taking the id out of the other set first means an id is never in both, and the last call
		// wins. For example, addCurso(5) then removeCurso(5) leaves 5 only in cursosQuitados.
		this.cursosQuitados.remove(idCurso);
		this.cursosAnadidos.add(idCurso);
	}

	public void removeCurso(final Long idCurso) {
		// This mirrors addCurso, so the id ends up only in the removed set.
		this.cursosAnadidos.remove(idCurso);
		this.cursosQuitados.add(idCurso);
	}

	@Override
	public int hashCode() {
		// The hash is a constant so it stays the same when persist assigns the id. The cost is
		// that all groups share one hash bucket.
		return Grupo.class.hashCode();
	}

	// Same instance or same id, also when one side is a proxy.
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Grupo)) {
			return false;
		}
		// An unsaved group with a null id equals only itself.
		return getId() != null && getId().equals(((Grupo) o).getId());
	}
}
