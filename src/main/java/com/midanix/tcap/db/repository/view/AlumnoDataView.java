/*
 * Blaze-Persistence projection of Alumno that reads only the id, DNI, identifier, name and
 * surnames rather than the full entity.
 */
package com.midanix.tcap.db.repository.view;

import com.midanix.tcap.db.entity.Alumno;
import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

@EntityView(Alumno.class)
public interface AlumnoDataView {

	@IdMapping
	Long getId();

	String getDni();

	Integer getIdentificador();

	String getNombre();

	String getApellidos();

}
