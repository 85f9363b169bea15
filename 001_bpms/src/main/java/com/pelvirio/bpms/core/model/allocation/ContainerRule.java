/*
 * Abstract parent for composite rules, holding an ordered list of child rules that may themselves
 * be containers. It counts as a PositiveRule, but its own match methods return null; AndRule
 * overrides both. accept sends the visitor to its ContainerRule overload, which recurses into the
 * children.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class ContainerRule extends AbstractAllocationRule implements PositiveRule {

	/**
	 * Only these seven element kinds are unmarshalled into children; any other child element is
	 * not bound.
	 */
	@XmlElementRefs({@XmlElementRef(type = AndRule.class), @XmlElementRef(type = OrRule.class),
			@XmlElementRef(type = DesignationByGroupRule.class),
			@XmlElementRef(type = DesignationByUserRule.class),
			@XmlElementRef(type = DesignationByProcessDataRule.class),
			@XmlElementRef(type = DesignationBySwimlaneRule.class),
			@XmlElementRef(type = NegationBySwimlaneRule.class)})
	List<AllocationRule> rules = new ArrayList<AllocationRule>();

	public ContainerRule() {
	}

	public void addRule(final AllocationRule rule) {
		rules.add(rule);
	}

	/**
	 * Returns the live list, so changes made through it change this rule.
	 */
	public List<AllocationRule> getRules() {
		return rules;
	}

	@Override
	public List<Membership> findMatchQusers(final ProcessInstance processInstance,
											final List<Membership> preAllocateMemberships) {
		// Returns null, not an empty list.
		return null;
	}

	@Override
	public List<Membership> findMatchQusers(final ProcessInstance processInstance) {
		return null;
	}

	@Override
	public void accept(AllocationRuleVisitor visitor) {
		visitor.execute(this);
	}
}
