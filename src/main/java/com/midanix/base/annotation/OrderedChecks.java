package com.midanix.base.annotation;

import javax.validation.GroupSequence;
import javax.validation.groups.Default;

/**
 * Grupo de validación que comprueba las restricciones por defecto de un bean.
 * <code>validator.validate(bean, OrderedChecks.class)</code> equivale a validar el grupo
 * {@link Default}.
 */
@GroupSequence(Default.class)
public interface OrderedChecks {
}
