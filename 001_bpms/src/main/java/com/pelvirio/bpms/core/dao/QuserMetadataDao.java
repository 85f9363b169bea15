/*
 * Declares a QuserMetadata lookup by Quser and String key, plus bulk removal of one user's entries
 * returning an Integer.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.QuserMetadata;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface QuserMetadataDao extends GenericJpaDao<QuserMetadata, Long> {
	QuserMetadata queryByQuserAndKey(Quser quser, String key);
	Integer removeByQuser(Quser quser);
}
