/*
 * Declares the SamlMetadata DAO, adding one default finder that returns a list rather than a
 * single entry.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.SamlMetadata;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface SamlMetadataDao extends GenericJpaDao<SamlMetadata, Long> {
	List<SamlMetadata> findDefault();
}
