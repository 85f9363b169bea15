/*
 * Binds GenericJpaDao to FlowCondition and Long and declares no further operations.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.FlowCondition;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface FlowConditionDao extends GenericJpaDao<FlowCondition, Long> {
}
