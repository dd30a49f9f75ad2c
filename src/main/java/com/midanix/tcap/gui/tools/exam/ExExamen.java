/*
 * Serializable exam record holding a type, a flag and three parts built from `ExDni`, `ExNombre`
 * and `ExTest`, which the builder fills with new empty objects by default. Equality compares only
 * the `nombre` and `test` parts and ignores `tipo`, `ok` and `dni`.
 */
package com.midanix.tcap.gui.tools.exam;

import java.io.Serializable;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ExExamen implements Serializable {

    private static final long serialVersionUID = -1021064366009120901L;

    private int tipo;
    private boolean ok;
    @Builder.Default
    private ExDni dni = new ExDni();
    @Builder.Default
    private ExNombre nombre = new ExNombre();
    @Builder.Default
    private ExTest test = new ExTest();

    @Override
    public int hashCode() {
        // The hash uses only nombre and test, the same fields that equals compares.
        return Objects.hash(nombre, test);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExExamen that = (ExExamen) o;
        // `Objects.equals` treats two null parts as equal, so parts left null still compare
        // cleanly.
        if (Objects.equals(nombre, that.getNombre()) && Objects.equals(test, that.getTest())) {
            return true;
        } else {
            return false;
        }
    }

}
