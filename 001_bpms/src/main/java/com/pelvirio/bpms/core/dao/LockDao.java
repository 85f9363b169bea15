package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Lock;
import com.pelvirio.bpms.jpa.GenericJpaDao;

/**
 * Unlike the other DAOs in this package, the primary key type here is String.
 */
public interface LockDao extends GenericJpaDao<Lock, String> {
	// Only main method in GenericJpaDao
}
