/*
 * Composite key that pairs a question id with a topic id, for embedding in another entity.
 * Equality and hash both come from the two ids, so any two key instances holding the same pair
 * count as the same row for JPA and for hashed collections.
 */
package com.midanix.tcap.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Embeddable
@Getter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class PreguntaTemaId implements Serializable {
    private static final long serialVersionUID = -4853320686454690583L;

    @NotNull
    private Long preguntaId;

    @NotNull
    private Long temaId;

    @Override
    public int hashCode() {
        return Objects.hash(preguntaId, temaId);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        PreguntaTemaId that = (PreguntaTemaId) o;
        // Both ids go through Objects.equals, so nulls in matching fields still compare equal. The
        // getClass check means an instance of a subclass never equals an instance of this class.
        return Objects.equals(preguntaId, that.getPreguntaId()) && Objects.equals(temaId, that.getTemaId());
    }
}
