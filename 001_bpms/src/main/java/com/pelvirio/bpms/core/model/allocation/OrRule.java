/*
 * Combines child rules as a union. The candidates of each child that is not negative are appended
 * in rule order, and any membership already present according to Membership.equals is skipped.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="or")
@XmlAccessorType(XmlAccessType.NONE)
public
class OrRule extends ContainerRule {

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance) {
		List<Membership> memberships = new ArrayList<Membership>();

		for (AllocationRule rule : getRules()) {
			// Negative children are ignored by both lookups, so they have no effect inside an OR.
			// Every other child is cast to PositiveRule.
			if (rule instanceof NegativeRule){
				continue;
			}

			PositiveRule positiveRule = (PositiveRule) rule; 

			for (Membership m : positiveRule.findMatchQusers(processInstance)) {

				if (memberships.contains(m)) {
					continue;
				}

				memberships.add(m);
			}
		}
		return memberships;
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance,
			List<Membership> memberships) {

		// Each child filters the same input list. For example, children that yield [a,b] and [b,c]
		// give [a,b,c].
		List<Membership> results = new ArrayList<Membership>();

		for (AllocationRule rule : getRules()) {
			if (rule instanceof NegativeRule){
				continue;
			}

			for (Membership m : rule.findMatchQusers(processInstance, memberships)) {

				if (results.contains(m)) {
					continue;
				}

				results.add(m);
			}
		}

		return results;
	}

}
