/*
 * Stores an enum in a single CHAR column through the code its constants give. setParameterValues
 * must run first: it loads the class named by the enumClass parameter and finds its public
 * toValue() and static fromValue(String) by reflection. nullSafeSet writes toValue's result, and
 * nullSafeGet passes the trimmed column text to fromValue. The two Method fields are transient, so
 * after deserialization getToValue and getFromValue look them up again from enumClass. Constants
 * are treated as immutable, so copying, caching and merging hand back the same object.
 */
package com.midanix.base.type;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.ParameterizedType;
import org.hibernate.usertype.UserType;

/**
 * Tipo de Hibernate que guarda un enumerado por su código. El enumerado se indica con el parámetro
 * <code>enumClass</code> y debe tener el método <code>String toValue()</code>, que da el código de
 * cada constante, y el método estático <code>fromValue(String)</code>, que da la constante de un
 * código.
 *
 * <pre>
 * &#64;Type(type = "com.midanix.base.type.EnumType",
 *       parameters = &#64;Parameter(name = "enumClass", value = "com.midanix.tcap.db.type.TipoPregunta"))
 * </pre>
 */
public class EnumType implements UserType, ParameterizedType, Serializable {

	private static final long serialVersionUID = 4019564683522312741L;

	/** Nombre del parámetro con la clase del enumerado. */
	public static final String ENUM_CLASS = "enumClass";

	/**
	 * The only state that survives serialization; toValue and fromValue are rebuilt from it.
	 */
	private Class<? extends Enum<?>> enumClass;
	private transient Method toValue;
	private transient Method fromValue;

	@Override
	@SuppressWarnings("unchecked")
	public void setParameterValues(final Properties parameters) {
		final String nombre = parameters == null ? null : parameters.getProperty(ENUM_CLASS);
		if (nombre == null) {
			throw new HibernateException("Falta el parámetro " + ENUM_CLASS);
		}
		try {
			// Passing false loads the class without initializing it, so the enum's static code
			// does not run while Hibernate is being configured.
			final Class<?> clase = Class.forName(nombre, false, getClassLoader());
			if (!clase.isEnum()) {
				throw new HibernateException(nombre + " no es un enumerado");
			}
			enumClass = (Class<? extends Enum<?>>) clase;
		} catch (final ClassNotFoundException e) {
			throw new HibernateException("No existe el enumerado " + nombre, e);
		}
		buscarMetodos();
	}

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.CHAR };
	}

	@Override
	public Class<?> returnedClass() {
		return enumClass;
	}

	@Override
	public boolean equals(final Object x, final Object y) {
		// Identity is enough because each enum constant exists only once per loaded class.
		return x == y;
	}

	@Override
	public int hashCode(final Object x) {
		return Objects.hashCode(x);
	}

	@Override
	public Object nullSafeGet(final ResultSet rs, final String[] names, final SharedSessionContractImplementor session,
			final Object owner) throws SQLException {
		final String codigo = rs.getString(names[0]);
		// A SQL NULL maps to a null property, and fromValue is not called for it.
		if (rs.wasNull() || codigo == null) {
			return null;
		}
		// CHAR columns pad with spaces: code "A" in a CHAR(3) column reads back as "A  ", and
		// trimming turns it into "A". The null target works because fromValue is static.
		final Object valor = invocar(getFromValue(), null, codigo.trim());
		// A null result means no constant has that code; failing here keeps an unknown value from
		// loading as null.
		if (valor == null) {
			throw new HibernateException("El código '" + codigo + "' no pertenece a " + enumClass.getName());
		}
		return valor;
	}

	@Override
	public void nullSafeSet(final PreparedStatement st, final Object value, final int index,
			final SharedSessionContractImplementor session) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.CHAR);
		} else {
			st.setString(index, (String) invocar(getToValue(), value));
		}
	}

	@Override
	public Object deepCopy(final Object value) {
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(final Object value) {
		return (Serializable) value;
	}

	@Override
	public Object assemble(final Serializable cached, final Object owner) {
		return cached;
	}

	@Override
	public Object replace(final Object original, final Object target, final Object owner) {
		return original;
	}

	private void buscarMetodos() {
		try {
			toValue = enumClass.getMethod("toValue");
			fromValue = enumClass.getMethod("fromValue", String.class);
		} catch (final NoSuchMethodException e) {
			throw new HibernateException(enumClass.getName() + " no tiene toValue() y fromValue(String)", e);
		}
	}

	private Method getToValue() {
		// This field is null after deserialization, and also if the lookup has not run yet.
		if (toValue == null) {
			buscarMetodos();
		}
		return toValue;
	}

	private Method getFromValue() {
		if (fromValue == null) {
			buscarMetodos();
		}
		return fromValue;
	}

	private Object invocar(final Method metodo, final Object objeto, final Object... args) {
		try {
			return metodo.invoke(objeto, args);
		} catch (final IllegalAccessException | InvocationTargetException e) {
			throw new HibernateException("No se puede convertir el valor de " + enumClass.getName(), e);
		}
	}

	private static ClassLoader getClassLoader() {
		final ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// Falls back to this class's own loader when the thread has no context loader.
		return loader != null ? loader : EnumType.class.getClassLoader();
	}
}
