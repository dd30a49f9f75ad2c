/*
 * Compares grade rows by full name with a collator for the user's locale, set once at
 * construction. At PRIMARY strength, case and accent differences compare equal, the same rule
 * ordenar applies.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.repository.dto.AlumnoNotaDto;
import com.midanix.tcap.gui.misc.UserData;

import java.text.Collator;
import java.util.Comparator;

class NombreCompletoComparator implements Comparator<AlumnoNotaDto> {

  final Collator comparador;
  final CustomNotaRepositoryImpl repositorio;

  NombreCompletoComparator(final CustomNotaRepositoryImpl repositorio) {
    this.repositorio = repositorio;
    this.comparador = Collator.getInstance(UserData.getInstance().getLocale());
    comparador.setStrength(Collator.PRIMARY);

  } // NombreCompletoComparator

  @Override
  public int compare(final AlumnoNotaDto o1, final AlumnoNotaDto o2) {
    return comparador.compare(o1.getNombreCompleto(), o2.getNombreCompleto());
  } // compare

} // class NombreCompletoComparator
