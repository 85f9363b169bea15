/*
 * Contract for a branch condition: true or false from a process's data instances.
 */
package com.pelvirio.bpms.core.model.flowcondition;

import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.util.List;

/**
 * Rule RuleXMLのRule部分に対応
 */
public interface FlowConditionRule {
	public boolean evaluate(List<ProcessDataInstance> dataInstances);
}
