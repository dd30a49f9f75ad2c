package com.midanix.tcap.db.repository.view;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

@EntityView(AlumnoCurso.class)
public interface AlumnoCursoFindView {

	/**
	 * The composite id, mapped through a getter so it is fetched with the view.
	 */
	@IdMapping
	AlumnoCursoId getId();

	/**
	 * Nested views: each fetches only the columns its own view declares.
	 */
	AlumnoDataView getAlumno();

	CursoCodigoAsignaturaView getCurso();

}
