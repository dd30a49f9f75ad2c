/*
 * Looks up one Centro at a time in codigo order, for browsing record by record. Each method asks
 * CentroFullRepository for the first page of size one of an ordered query and unwraps that single
 * row. First and last take no key. Next and previous take the current codigo and move strictly
 * past it, so they return empty at either end.
 */
package com.midanix.tcap.db.repository;

import com.midanix.tcap.db.entity.Centro;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;

/**
 * Navegar por un set de datos completo
 */
public class CentroFullNavigationImpl implements CentroFullNavigation {

  @Autowired
  private CentroFullRepository centroFullRepository;

  @Override
  public Optional<Centro> getFirstRow() {
    // A one-row page is requested, and an empty slice, as on an empty table, becomes
    // Optional.empty().
    Slice<Centro> sc = centroFullRepository.getFirstRow(PageRequest.of(0, 1));
    if (sc.hasContent()) {
      return Optional.of(sc.toList().get(0));
    }
    return Optional.empty();
  }

  @Override
  public Optional<Centro> getNexttRow(String codigo) {
    Slice<Centro> sc = centroFullRepository.getNexttRow(codigo, PageRequest.of(0, 1));
    if (sc.hasContent()) {
      return Optional.of(sc.toList().get(0));
    }
    return Optional.empty();
  }

  @Override
  public Optional<Centro> getPreviousRow(String codigo) {
    Slice<Centro> sc = centroFullRepository.getPreviousRow(codigo, PageRequest.of(0, 1));
    if (sc.hasContent()) {
      return Optional.of(sc.toList().get(0));
    }
    return Optional.empty();
  }

  @Override
  public Optional<Centro> getLastRow() {
    Slice<Centro> sc = centroFullRepository.getLastRow(PageRequest.of(0, 1));
    if (sc.hasContent()) {
      return Optional.of(sc.toList().get(0));
    }
    return Optional.empty();
  }

}
