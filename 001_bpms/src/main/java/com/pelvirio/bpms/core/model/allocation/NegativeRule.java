/*
 * A kind of rule that prunes a given candidate membership list in place instead of producing
 * candidates.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;

import java.util.List;

public
interface NegativeRule extends AllocationRule {
	public void removeMatchQusers(ProcessInstance processInstance,
			List<Membership> memberships);
}
