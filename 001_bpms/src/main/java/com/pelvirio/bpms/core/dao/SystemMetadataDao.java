/*
 * Declares SystemMetadata access by Long id, plus a single-entry lookup by String key.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.SystemMetadata;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface SystemMetadataDao extends GenericJpaDao<SystemMetadata, Long> {
	SystemMetadata queryByKey(String key);
}
