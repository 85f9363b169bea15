/*
 * Extends GenericJpaDao for Node. It adds a maximum node number query per ProcessModelInfo, a
 * single-node lookup by ProcessModel and number, and a list query by ProcessModel and Event.Type.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface NodeDao extends GenericJpaDao<Node, Long> {

	/**
	 * The boxed Long return type allows a null result, so unboxing it directly can throw a
	 * NullPointerException.
	 */
	Long queryMaxNumberByProcessModelInfo(ProcessModelInfo processModelInfo);

	/**
	 * The number is a primitive long, so null cannot be passed.
	 */
	Node queryByProcessModelAndNodeNumber(ProcessModel processModel, long nodeNumber);

	List<Node> findByProcessModelAndEventType(ProcessModel processModel, Event.Type eventType);


}
