/*
 * Binds GenericJpaDao to Flow and Long and declares no further operations.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface FlowDao extends GenericJpaDao<Flow, Long> {
}
