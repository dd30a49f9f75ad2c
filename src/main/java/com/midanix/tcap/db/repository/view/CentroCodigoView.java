/*
 * Projection of Centro limited to its id and code, used as the nested centre of the subject view.
 */
package com.midanix.tcap.db.repository.view;

import com.midanix.tcap.db.entity.Centro;
import com.blazebit.persistence.view.EntityView;
import com.blazebit.persistence.view.IdMapping;

@EntityView(Centro.class)
public interface CentroCodigoView {

	@IdMapping
	Long getId();

	String getCodigo();

}
