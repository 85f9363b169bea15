/*
 * Base for allocation rules that hands a visitor to its own execute overload.
 */
package com.pelvirio.bpms.core.model.allocation;

import java.io.Serializable;

public abstract class AbstractAllocationRule implements AllocationRule, Serializable {

	public void accept(AllocationRuleVisitor visitor) {
		visitor.execute(this);
	}
}
