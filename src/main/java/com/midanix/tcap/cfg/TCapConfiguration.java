package com.midanix.tcap.cfg;

import com.midanix.base.dao.jpa.AuditorAwareImpl;
import com.midanix.tcap.gui.main.TCap;

import java.util.Properties;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;
import org.hibernate.boot.model.naming.CamelCaseToUnderscoresNamingStrategy;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.domain.AuditorAware;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Contexto de Spring de la aplicación, que se crea al autenticarse: la conexión con la base de
 * datos de {@link TCap#URL}, {@link TCap#USER} y {@link TCap#PASSWORD}, JPA con Hibernate y
 * Envers, los repositorios y los formularios.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaAuditing(auditorAwareRef = "auditorAware")
@EnableJpaRepositories(basePackages = "com.midanix.tcap.db.repository")
@ComponentScan(basePackages = { "com.midanix.tcap.gui", "com.midanix.tcap.db", "com.midanix.tcap.excel" })
public class TCapConfiguration {

	/**
	 * Conexiones con la base de datos.
	 *
	 * @return origen de datos
	 */
	@Bean(destroyMethod = "close")
	public BasicDataSource dataSource() {
		final BasicDataSource dataSource = new BasicDataSource();
		dataSource.setDriverClassName("org.mariadb.jdbc.Driver");
		// The connection data are read from TCap when the bean is created, so they must be set
		// before the context starts.
		dataSource.setUrl(TCap.URL);
		dataSource.setUsername(TCap.USER);
		dataSource.setPassword(TCap.PASSWORD);
		return dataSource;
	}

	/**
	 * JPA con Hibernate: columnas con los nombres de las propiedades en minúsculas separadas por
	 * guiones bajos, y auditoría de Envers en las tablas _audit con las columnas _mod.
	 *
	 * @param dataSource origen de datos
	 * @return factoría de los gestores de entidades
	 */
	@Bean
	public LocalContainerEntityManagerFactoryBean entityManagerFactory(final DataSource dataSource) {
		final LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
		factory.setDataSource(dataSource);
		factory.setPackagesToScan("com.midanix.tcap.db.entity");
		factory.setJpaVendorAdapter(new HibernateJpaVendorAdapter());
		final Properties propiedades = new Properties();
		// The dialect is fixed to MariaDB 10.3 syntax, to match the MariaDB driver of the data
		// source.
		propiedades.put("hibernate.dialect", "org.hibernate.dialect.MariaDB103Dialect");
		// camelCase property names become lower-case underscore columns, for example fechaAlta
		// becomes fecha_alta.
		propiedades.put("hibernate.physical_naming_strategy", CamelCaseToUnderscoresNamingStrategy.class.getName());
		// With none, Hibernate never creates or alters tables, so every table, including the
		// _audit ones, must already exist.
		propiedades.put("hibernate.hbm2ddl.auto", "none");
		propiedades.put("org.hibernate.envers.audit_table_suffix", "_audit");
		propiedades.put("org.hibernate.envers.revision_field_name", "revision_id");
		propiedades.put("org.hibernate.envers.revision_type_field_name", "revision_type");
		// Each audited property gets a change flag column, for example the audit column for nombre
		// is nombre_mod.
		propiedades.put("org.hibernate.envers.global_with_modified_flag", "true");
		propiedades.put("org.hibernate.envers.modified_flag_suffix", "_mod");
		// La revisión de un borrado guarda los datos de la fila, que lee el historial de preguntas
		propiedades.put("org.hibernate.envers.store_data_at_delete", "true");
		factory.setJpaProperties(propiedades);
		return factory;
	}

	/**
	 * Transacciones de JPA.
	 *
	 * @param entityManagerFactory factoría de los gestores de entidades
	 * @return gestor de las transacciones
	 */
	@Bean
	public PlatformTransactionManager transactionManager(final EntityManagerFactory entityManagerFactory) {
		return new JpaTransactionManager(entityManagerFactory);
	}

	/**
	 * Usuario que se apunta en la auditoría: el de la sesión con la que se crea el contexto.
	 *
	 * @return usuario de la sesión
	 */
	@Bean
	public AuditorAware<String> auditorAware() {
		// With no user set, AuditorAwareImpl.USER keeps whatever value it already had.
		if (TCap.USER != null) {
			AuditorAwareImpl.USER = TCap.USER;
		}
		return new AuditorAwareImpl();
	}
}
