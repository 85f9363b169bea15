/*
 * Adds no methods, so Swimlane access uses only the GenericJpaDao contract with Long keys.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Swimlane;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface SwimlaneDao extends GenericJpaDao<Swimlane, Long> {
}
