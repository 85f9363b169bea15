/*
 * Contract for allocation rules: find matching memberships for a process instance, either fresh or
 * filtered from pre-allocated memberships, and accept a visitor.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;

import java.util.List;

public interface AllocationRule {

	List<Membership> findMatchQusers(ProcessInstance processInstance);

	List<Membership> findMatchQusers(ProcessInstance processInstance, List<Membership> preAllocateMemberships);

	void accept(AllocationRuleVisitor visitor);
}
