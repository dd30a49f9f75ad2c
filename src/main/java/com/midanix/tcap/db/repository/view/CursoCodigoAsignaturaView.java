/*
 * Projection of Curso with its id, code and nested subject view, so one fetch reaches the course,
 * subject and centre codes.
 */
package com.midanix.tcap.db.repository.view;

import com.midanix.tcap.db.entity.Curso;
import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

@EntityView(Curso.class)
public interface CursoCodigoAsignaturaView {

	@IdMapping
	Long getId();

	String getCodigo();

	AsignaturaCodigoCentroView getAsignatura();

}
