/*
 * Contract for objects that expose a Long identifier through getId.
 */
package com.midanix.tcap.db.repository.dto;

public interface SelectableId {
	Long getId();
}
