package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Centro;

import java.util.Optional;

/**
 * Navegar por un set de datos completo
 */
public interface CentroFullNavigation {

  /**
   * Returns empty when there are no Centro rows.
   */
  Optional<Centro> getFirstRow();

  /**
   * Rows are ordered by codigo; empty when codigo is already the last one.
   */
  Optional<Centro> getNexttRow(String codigo);

  Optional<Centro> getPreviousRow(String codigo);

  Optional<Centro> getLastRow();

}
