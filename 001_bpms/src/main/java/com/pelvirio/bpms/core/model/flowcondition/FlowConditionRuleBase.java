/*
 * Common supertype adding Serializable to every flow condition rule.
 */
package com.pelvirio.bpms.core.model.flowcondition;

import java.io.Serializable;

public abstract class FlowConditionRuleBase implements FlowConditionRule, Serializable {
}
