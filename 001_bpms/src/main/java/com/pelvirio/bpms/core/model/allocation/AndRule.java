/*
 * Intersects, per user, the memberships found by the positive child rules, then lets the negative
 * child rules prune the result. Memberships are grouped by Quser in a MultiValueMap, and a user
 * stays only if every positive child returns some membership for them. The surviving users keep
 * the union of their memberships across children. Negatives run last on the flattened list, so
 * they never affect the intersection.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.util.MultiValueMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "and")
@XmlAccessorType(XmlAccessType.NONE)
public class AndRule extends ContainerRule {

	@Override
	public List<Membership> findMatchQusers(final ProcessInstance processInstance) {
		// Null means no positive child has been seen yet, which is different from an empty
		// intersection.
		MultiValueMap<Quser, Membership> membershipMap = null;

		for (AllocationRule rule : getRules()) {
			if (rule instanceof NegativeRule) {
				continue;
			}
			// Every child that is not a NegativeRule must be a PositiveRule, or this cast throws.
			PositiveRule positiveRule = (PositiveRule) rule;
			if (membershipMap == null) {
				// The first positive child seeds the map; later children can only narrow it.
				membershipMap = convertListToMultiValueMap(positiveRule.findMatchQusers(processInstance));
				continue;
			}
			MultiValueMap<Quser, Membership> targetMembershipMap =
					convertListToMultiValueMap(positiveRule.findMatchQusers(processInstance));
			Iterator<Quser> iterator = membershipMap.keySet().iterator();
			while (iterator.hasNext()) {
				Quser quser = iterator.next();
				if (!targetMembershipMap.keySet().contains(quser)) {
					// Dropping the user through the iterator keeps the loop over the key set
					// valid.
					iterator.remove();
				} else {
					// Example: first child gives A:{m1}, B:{m2}; second gives A:{m3}; result
					// A:{m1, m3}, with B dropped.
					for (Membership membership : targetMembershipMap.get(quser)) {
						if (!membershipMap.get(quser).contains(membership)) {
							membershipMap.put(quser, membership);
						}
					}
				}
			}
		}

		if (membershipMap == null) {
			// no positive rule, so allocation fails.
			return new ArrayList<Membership>();
		}
		List<Membership> memberships = convertMultiValueMapToList(membershipMap);
		for (AllocationRule rule : getRules()) {
			if (rule instanceof PositiveRule) {
				continue;
			}
			NegativeRule negativeRule = (NegativeRule) rule;
			// Each negative rule receives the same list in turn, and the list is returned once all
			// of them have run.
			negativeRule.removeMatchQusers(processInstance, memberships);
		}

		return memberships;
	}

	/**
	 * Groups memberships by their Quser; a user with several memberships gets one key.
	 */
	private MultiValueMap<Quser, Membership> convertListToMultiValueMap(List<Membership> memberships) {
		MultiValueMap<Quser, Membership> multiValueMap = new MultiValueMap<Quser, Membership>();
		for (Membership membership : memberships) {
			Quser quser = membership.getQuser();
			multiValueMap.put(quser, membership);
		}
		return multiValueMap;
	}

	/**
	 * Flattens the grouped sets back into one list; the order follows the map's iteration.
	 */
	private List<Membership> convertMultiValueMapToList(MultiValueMap<Quser, Membership> membershipMap) {
		List<Membership> memberships = new ArrayList<Membership>();
		for (Set<Membership> set : membershipMap.values()) {
			for (Membership membership : set) {
				memberships.add(membership);
			}
		}
		return memberships;
	}

	@Override
	public List<Membership> findMatchQusers(final ProcessInstance processInstance, final List<Membership> preAllocateMemberships) {
		// Seeding from the pre-allocated list removes the null case: with no positive children,
		// the whole list passes on to the negatives, and an empty list gives an empty result.
		MultiValueMap<Quser, Membership> membershipMap = convertListToMultiValueMap(preAllocateMemberships);

		for (AllocationRule rule : getRules()) {
			if (rule instanceof NegativeRule) {
				continue;
			}
			PositiveRule positiveRule = (PositiveRule) rule;
			MultiValueMap<Quser, Membership> targetMembershipMap =
					convertListToMultiValueMap(positiveRule.findMatchQusers(processInstance));
			Iterator<Quser> iterator = membershipMap.keySet().iterator();
			while (iterator.hasNext()) {
				Quser quser = iterator.next();
				if (!targetMembershipMap.keySet().contains(quser)) {
					iterator.remove();
				} else {
					for (Membership membership : targetMembershipMap.get(quser)) {
						if (!membershipMap.get(quser).contains(membership)) {
							membershipMap.put(quser, membership);
						}
					}
				}
			}
		}

		List<Membership> results = convertMultiValueMapToList(membershipMap);
		for (AllocationRule rule : getRules()) {
			if (rule instanceof PositiveRule) {
				continue;
			}
			NegativeRule negativeRule = (NegativeRule) rule;
			negativeRule.removeMatchQusers(processInstance, results);
		}

		return results;
	}
}
