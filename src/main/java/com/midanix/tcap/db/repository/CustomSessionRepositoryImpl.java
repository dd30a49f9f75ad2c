/*
 * Stores the current application user in a connection-level SQL variable named logged_user on the
 * JDBC connection behind the injected EntityManager. setUser reaches the Hibernate Session and its
 * dialect, escapes AuditorAwareImpl.USER with the dialect's escapeLiteral (called reflectively),
 * and hands the finished SET statement to update inside Session.doWork.
 */
package com.midanix.tcap.db.repository;

import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.vladmihalcea.hibernate.util.ReflectionUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.hibernate.Session;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.spi.SessionFactoryImplementor;

public class CustomSessionRepositoryImpl implements CustomSessionRepository {

	// =============================== ATRIBUTOS ===============================

	@PersistenceContext
	private EntityManager entityManager;


	// ============================== MÉTODOS ==================================

	@Override
	public void setUser() {
		Session session = entityManager.unwrap(Session.class);
		SessionFactoryImplementor sessionFactoryImplementor = session.getSessionFactory().unwrap(SessionFactoryImplementor.class);
		Dialect dialect = sessionFactoryImplementor.getJdbcServices().getDialect();
		// doWork runs on the session's own connection, so later statements on that same connection
		// can see the variable.
		session.doWork(connection -> {
			// El usuario se escapa con el dialecto antes de incluirlo en la sentencia
			update(connection, String.format(
				"SET @logged_user = '%s'",
				(String) ReflectionUtils.invokeMethod(dialect, "escapeLiteral", AuditorAwareImpl.USER)
			));
		});
	}

	/**
	 * try-with-resources closes the statement whether or not it fails; an SQLException is printed
	 * and then rethrown unchanged to doWork.
	 */
	private void update(final Connection connection, final String query) throws SQLException {
		try (Statement statement = connection.createStatement()) {
			statement.executeUpdate(query);
		} catch (SQLException ex) {
			ex.printStackTrace();
			throw ex;
		}
	}

}
