/*
 * Exposes CustomSessionRepository as a read-only Spring repository bean, adding nothing of its
 * own.
 */
package com.midanix.tcap.db.repository;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional(readOnly = true)
public interface SessionRepository extends CustomSessionRepository {

}
