/*
 * Visits rule trees: container rules walk their children, and every other rule reaches the
 * abstract overload.
 */
package com.pelvirio.bpms.core.model.allocation;

public abstract class AllocationRuleVisitor {

	public void execute(ContainerRule rule) {
		for (AllocationRule subRule : rule.getRules()) {
			subRule.accept(this);
		}
	}

	public abstract void execute(AllocationRule rule);
}
