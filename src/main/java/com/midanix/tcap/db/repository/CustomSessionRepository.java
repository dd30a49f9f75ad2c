/*
 * Declares a single no-argument setUser under read-only transactions.
 */
package com.midanix.tcap.db.repository;

import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface CustomSessionRepository {

	void setUser();

}
