package com.midanix.tcap.db.repository.view;

import com.midanix.tcap.db.entity.AlumnoCurso;
import com.midanix.tcap.db.entity.AlumnoCursoId;
import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

@EntityView(AlumnoCurso.class)
public interface AlumnoCursoFindView {

	/**
	 * An interface field is implicitly static and final, so this mapping is always null.
	 */
	@IdMapping
	AlumnoCursoId alumnoCursoId = null;

	/**
	 * Nested views: each fetches only the columns its own view declares.
	 */
	AlumnoDataView getAlumno();

	CursoCodigoAsignaturaView getCurso();

}
