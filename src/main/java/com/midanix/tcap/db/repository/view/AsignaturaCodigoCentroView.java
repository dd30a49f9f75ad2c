/*
 * Package-private projection of Asignatura with its id, code and nested centre view, reached
 * through CursoCodigoAsignaturaView.
 */
package com.midanix.tcap.db.repository.view;

import com.midanix.tcap.db.entity.Asignatura;
import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

@EntityView(Asignatura.class)
interface AsignaturaCodigoCentroView {

	@IdMapping
	Long getId();

	String getCodigo();

	CentroCodigoView getCentro();
}
