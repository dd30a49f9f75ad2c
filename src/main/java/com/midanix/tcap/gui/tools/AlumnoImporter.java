/*
 * Holds one imported student row on top of Alumno. Its text setters turn blank cells into null,
 * fill apellidos from the surname parts or from a "surnames, name" string, and map the sex column
 * to TipoSexo. The boolean flags record row checks, and validar folds them together with bean
 * validation and the dni and correo tests. copyTo then moves the non-null mapped values into a
 * persistent Alumno by reflection. Call order matters: setDni derives identificador only while it
 * is still null, and a later setIdentificador clears generado.
 */
package com.midanix.tcap.gui.tools;

import com.midanix.base.annotation.OrderedChecks;
import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.MiscBase;
import com.midanix.base.tool.New;
import com.midanix.components.misc.Misc;
import com.midanix.components.type.TipoSexo;
import com.midanix.tcap.db.entity.Alumno;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.midanix.tcap.gui.misc.UserData;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cascade;

/**
 * <b>Clase AlumnoImporter</b>
 * <p>
 * Alumno usado por el importador de alumnos
 */
public class AlumnoImporter extends Alumno {

	private static final long			serialVersionUID	= -3504530113786243094L;
	private static final String			STR_GET		= "get";
	private static final String			STR_IS		= "is";
	private static final String			STR_SET		= "set";
	/**
	 * Built once when the class loads and shared by every instance for validate().
	 */
	private static Validator			validator	= Validation.buildDefaultValidatorFactory().getValidator();

	@Getter
	private String						apellido1;
	@Getter
	private String						apellido2;
	@Getter
	private String						nombreCompleto;
	/** Columna sexo del CSV (H o M): opencsv solo enlaza campos, y este la lleva a setSexo_Aux. */
	private String						sexo_Aux;

	/**
	 * True only while identificador was derived from the dni in setDni; each call to the
	 * overridden setIdentificador sets it back to false.
	 */
	@Getter
	@Setter
	private boolean						generado;
	@Getter
	@Setter
	private boolean						identificadorDuplicado;
	@Getter
	@Setter
	private boolean						identificadorExiste;
	@Getter
	@Setter
	private boolean						dniDuplicado;
	@Getter
	@Setter
	private boolean						niuDuplicado;
	@Getter
	@Setter
	private boolean						correoDuplicado;
	@Getter
	@Setter
	private boolean						dniIncorrecto;

	/**
	 * Constructor de la clase
	 *
	 */
	public AlumnoImporter() {
		super();
		// Calls the super setter so the override does not touch generado, and leaves identificador
		// null so a later setDni can derive one.
		super.setIdentificador(null);
		setEnviarCorreo(true);
		setSexo(TipoSexo.INDEFINIDO);
	}

	/**
	 * Method setDni.
	 *
	 * @param codigo String
	 * @see com.midanix.tcap.db.entity.Alumno#setDni(String)
	 */
	@Override
	public void setDni(final String codigo) {
		super.setDni(trim(codigo));
		// Derivation happens only when no identificador is set yet. If setIdentificador(5) runs
		// first, setDni keeps 5. If setDni runs first, the derived value stands until
		// setIdentificador replaces it and clears generado.
		if (getIdentificador() == null && getDni() != null) {
			// Goes through super so that generado, set just below, is not reset by the override.
			super.setIdentificador(TCapMisc.getIdentificador(getDni()));
			setGenerado(true);
		}
	}

	/**
	 * Method setIdentificador.
	 *
	 * @param identificador Integer
	 * @see com.midanix.tcap.db.entity.Alumno#setIdentificador(Integer)
	 */
	@Override
	public void setIdentificador(final Integer identificador) {
		super.setIdentificador(identificador);
		setGenerado(false);
	}

	/**
	 * Method setNiu.
	 *
	 * @param niu String
	 * @see com.midanix.tcap.db.entity.Alumno#setNiu(String)
	 */
	@Override
	public void setNiu(final String niu) {
		super.setNiu(trim(niu));
	}

	/**
	 * Method setNombre.
	 *
	 * @param nombre String
	 * @see com.midanix.tcap.db.entity.Alumno#setNombre(String)
	 */
	@Override
	public void setNombre(final String nombre) {
		super.setNombre(trim(nombre));
	}

	/**
	 * Method setApellidos.
	 *
	 * @param apellidos String
	 * @see com.midanix.tcap.db.entity.Alumno#setApellidos(String)
	 */
	@Override
	public void setApellidos(final String apellidos) {
		super.setApellidos(trim(apellidos));
	}

	/**
	 * Method setApellido1.
	 *
	 * @param apellido String
	 */
	public void setApellido1(final String apellido) {
		// Example: apellido1 "Garcia" with apellido2 "Lopez" gives apellidos "Garcia Lopez". A
		// blank apellido1 with apellido2 "Lopez" gives "Lopez", and both blank give null.
		apellido1 = trim(apellido);
		if (apellido2 == null) {
			setApellidos(apellido1);
		} else if (apellido1 != null) {
			setApellidos(apellido1 + " " + apellido2);
		} else {
			setApellidos(apellido2);
		}
	}

	/**
	 * Method setApellido2.
	 *
	 * @param apellido String
	 */
	public void setApellido2(final String apellido) {
		apellido2 = trim(apellido);
		if (apellido1 == null) {
			setApellidos(apellido2);
		} else if (apellido2 != null) {
			setApellidos(apellido1 + " " + apellido2);
		} else {
			setApellidos(apellido1);
		}
	}

	/**
	 * Method setNombreCompleto.
	 *
	 * @param nombreCompleto String
	 */
	public void setNombreCompleto(final String nombreCompleto) {
		this.nombreCompleto = trim(nombreCompleto);
		// Splits the untrimmed argument, so it must not be null. "Perez Gil, Ana" gives apellidos
		// "Perez Gil" and nombre "Ana" after trimming. With no comma, nombre gets "", which trim
		// turns into null. Any text after a second comma is dropped.
		String[] aux = nombreCompleto.split(",");
		setApellidos(aux[0]);
		setNombre(aux.length > 1 ? aux[1] : "");
	}

	/**
	 * Method setCorreo.
	 *
	 * @param correo String
	 * @see com.midanix.tcap.db.entity.Alumno#setCorreo(String)
	 */
	@Override
	public void setCorreo(final String correo) {
		super.setCorreo(trim(correo));
	}

	/**
	 * Method setSexo_Aux.
	 *
	 * @param sexo_aux String
	 */
	public void setSexo_Aux(final String sexo_aux) {
		// Compares case-insensitively with each TipoSexo's getTipo text. Null or any other text
		// gives INDEFINIDO.
		if (TipoSexo.HOMBRE.getTipo().equalsIgnoreCase(sexo_aux)) {
			setSexo(TipoSexo.HOMBRE);
		} else if (TipoSexo.MUJER.getTipo().equalsIgnoreCase(sexo_aux)) {
			setSexo(TipoSexo.MUJER);
		} else {
			setSexo(TipoSexo.INDEFINIDO);
		}
	}

	/**
	 * Method setMovil.
	 *
	 * @param movil String
	 * @see com.midanix.tcap.db.entity.Alumno#setMovil(String)
	 */
	@Override
	public void setMovil(final String movil) {
		super.setMovil(trim(movil));
	}

	/**
	 * Method setObservaciones_Alumno.
	 *
	 * @param observaciones String
	 */
	public void setObservaciones_Alumno(final String observaciones) {
		super.setObservaciones(trim(observaciones));
	}

	/**
	 * Method trim.
	 *
	 * @param texto String
	 * @return String
	 */
	private String trim(final String texto) {
		// Returns the trimmed text, or null for null or whitespace-only input. An empty CSV cell
		// therefore never reaches Alumno as "".
		return texto != null && texto.trim().length() != 0 ? texto.trim() : null;
	}

	/**
	 * Method copyTo.
	 *
	 * @param origen Object
	 * @param destino Object
	 * @param clase Class<?>
	 */
	protected void copyTo(final Object origen, final Object destino, final Class<?> clase) {
		// Copies each mapped field except id, codigo and cursos. A null value on origen is
		// skipped, so the destination keeps what it had. A nested Alumno-typed value is copied
		// recursively into the destination's existing object, or set directly when there is none.
		// Any reflection failure is wrapped in InfrastructureException.
		Map<String, Class<?>> camposAlumno = getFields(clase);

		try {
			for (Object key : camposAlumno.keySet().toArray()) {
				if (!"id".equals(key) && !"codigo".equals(key) && !"cursos".equals(key)) {
					// Only the primitive boolean type prints as "boolean", so only it uses the
					// is-prefix. A Boolean wrapper is read with get.
					String invoque = "boolean".equals(camposAlumno.get(key).toString()) ? STR_IS : STR_GET;
					Object valor = clase.getMethod(invoque.concat(MiscBase.firstToUpper(key.toString()))).invoke(origen);
					if (valor != null) {
						Class<?> tipoValor = clase.getMethod(invoque.concat(MiscBase.firstToUpper(key.toString()))).getReturnType();
						if (Alumno.class.isAssignableFrom(tipoValor)) {
							Object aux = clase.getMethod(invoque.concat(MiscBase.firstToUpper(key.toString()))).invoke(destino);
							if (aux == null) {
								clase.getMethod(STR_SET.concat(MiscBase.firstToUpper(key.toString())), tipoValor).invoke(destino, valor);
							} else {
								copyTo(valor, aux, tipoValor.asSubclass(Alumno.class));
							}
						} else {
							clase.getMethod(STR_SET.concat(MiscBase.firstToUpper(key.toString())), tipoValor).invoke(destino, valor);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new InfrastructureException(e);
		}
	}

	/**
	 * Method copyTo.
	 *
	 * @param alumno Alumno
	 */
	public void copyTo(final Alumno alumno) {
		copyTo(this, alumno, Alumno.class);
	}

	public boolean validar() {
		// Validar dni y correo como localizador
		boolean numeroCorrecto = !UserData.getInstance().isValidarDni() || getDni() != null && Misc.nifValidation(getDni());
		boolean correoCorrecto = getCorreo() == null || MiscBase.isEmail(getCorreo());

		// A row is accepted only when there are no constraint violations, dni and correo pass,
		// nombre is present and none of the six flags is set.
		if (validate().size() != 0 || !(numeroCorrecto && correoCorrecto) || getNombre() == null || identificadorDuplicado || identificadorExiste || dniDuplicado
				|| niuDuplicado || correoDuplicado || dniIncorrecto) {
			return false;
		}
		return true;
	}

	public Set<ConstraintViolation<AlumnoImporter>> validate() {
		// Checks only the constraints in the OrderedChecks group, not the default group.
		return validator.validate(this, OrderedChecks.class);
	}

	/**
	 * Method getFields.
	 *
	 * @param clase Class<?>
	 * @return Map<String,Class<?>>
	 */
	private Map<String, Class<?>> getFields(final Class<?> clase) {
		Map<String, Class<?>> campos = New.map();

		// getDeclaredFields returns only the fields declared on clase itself, so inherited fields
		// are never copied.
		Field[] fields = clase.getDeclaredFields();

		for (Field f : fields) {
			// Fields with Column or JoinColumn are always taken. A OneToMany field is taken only
			// when it declares a cascade through the JPA cascade array or a non-empty Hibernate
			// Cascade.
			if (getAnnotation(Column.class, clase, f.getName()) != null || getAnnotation(JoinColumn.class, clase, f.getName()) != null) {
				campos.put(f.getName(), f.getType());
			} else if (getAnnotation(OneToMany.class, clase, f.getName()) != null && (getAnnotation(OneToMany.class, clase, f.getName()).cascade().length > 0
					|| (getAnnotation(Cascade.class, clase, f.getName())) != null && getAnnotation(Cascade.class, clase, f.getName()).value().length > 0)) {
				campos.put(f.getName(), f.getType());
			}
		}

		return campos;
	}

	/**
	 * Method getAnnotation.
	 *
	 * @param annotation Class<T>
	 * @param clase Class<?>
	 * @param property String
	 * @param <T> extends Annotation
	 * @return T
	 */
	private <T extends Annotation> T getAnnotation(final Class<T> annotation, final Class<?> clase, final String property) {
		try {
			// A property with no declared field yields null instead of an exception, so callers
			// treat it as unannotated.
			return clase.getDeclaredField(property).getAnnotation(annotation);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}

	/**
	 * Method isEmpty.
	 *
	 * @return boolean
	 */
	public boolean isEmpty() {
		// niu, movil and observaciones are not checked, so a row holding only a movil still counts
		// as empty.
		if (getDni() == null && getNombre() == null && getApellidos() == null && getApellido1() == null && getApellido2() == null && getNombreCompleto() == null
				&& getCorreo() == null) {
			return true;
		}
		return false;
	}
}
