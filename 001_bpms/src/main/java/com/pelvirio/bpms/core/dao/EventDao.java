package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.jpa.GenericJpaDao;

public interface EventDao extends GenericJpaDao<Event, Long> {
    // Only main method in GenericJpaDao
}
