/*
 * Typed GenericJpaDao for ProcessInstanceSequence entities with Long keys; declares no extra
 * methods.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessInstanceSequence;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public abstract interface ProcessInstanceSequenceDao extends GenericJpaDao<ProcessInstanceSequence, Long> {
}
