/*
 * Data access for StoredConsumerDetails keyed by String consumer key, with no queries beyond
 * GenericJpaDao.
 */
package com.pelvirio.bpms.oauth;

import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface StoredConsumerDetailsDao extends GenericJpaDao<StoredConsumerDetails, String> {
}
