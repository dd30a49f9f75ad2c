/*
 * Serializable value pairing a flag with an identity-document string, where equality and hash
 * depend only on that string and ignore the flag.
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
public class ExDni implements Serializable {

    private static final long serialVersionUID = -7791730548649822037L;

    private boolean ok;
    private String dni;

    @Override
    public int hashCode() {
        return Objects.hash(dni);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ExDni that = (ExDni) o;
        // An object with a null `dni` equals only itself, even though any two such objects share
        // the same hash.
        if (dni != null && dni.equals(that.getDni())) {
            return true;
        } else {
            return false;
        }
    }

}
