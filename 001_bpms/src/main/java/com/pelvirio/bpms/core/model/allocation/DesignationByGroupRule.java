/*
 * Matches memberships of one group, given by qgroupId, optionally only leaders and optionally
 * widened to descendant groups. The one-argument form queries the membership store, picking
 * leaders by the role string "_leader". The pre-allocated form instead filters the given list,
 * using each membership's isLeader flag. The DAO and QgroupService are fetched from the
 * application context on each call.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.service.QgroupService;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "group")
@XmlAccessorType(XmlAccessType.NONE)
public class DesignationByGroupRule extends AbstractAllocationRule implements PositiveRule {

	@XmlAttribute(name = "id")
	private long qgroupId;

	@XmlAttribute(name = "leader")
	private boolean leader = false;

	@XmlAttribute(name = "descendant-groups")
	private boolean descendantGroups = false;

	public long getQgroupId() {
		return qgroupId;
	}

	public void setQgroupId(final long qgroupId) {
		this.qgroupId = qgroupId;
	}

	public boolean isLeader() {
		return leader;
	}

	public void setLeader(final boolean leader) {
		this.leader = leader;
	}

	public boolean isDescendantGroups() {
		return descendantGroups;
	}

	public void setDescendantGroups(final boolean descendantGroups) {
		this.descendantGroups = descendantGroups;
	}

	@Override
	public List<Membership> findMatchQusers(final ProcessInstance processInstance) {
		// Looked up from the application context every time, not held in a field.
		MembershipDao membershipDao = QbpmConfiguration.getApplicationContext().getBean(MembershipDao.class);
		if (!isDescendantGroups()) {
			if (isLeader()) {
				return membershipDao.findByQgroupIdAndRole(getQgroupId(), "_leader");
			} else {
				return membershipDao.findByQgroupId(getQgroupId());
			}
		} else {
			QgroupService qgroupService = QbpmConfiguration.getApplicationContext().getBean(QgroupService.class);
			List<Qgroup> descendantQgroups = qgroupService.findDescendantQgroups(getQgroupId());
			// With no descendant groups an empty list is returned at once, so the list-based
			// queries never get an empty group list.
			if (descendantQgroups.size() == 0) {
				return new ArrayList<Membership>();
			}
			if (isLeader()) {
				return membershipDao.findByQgroupsAndRole(descendantQgroups, "_leader");
			} else {
				return membershipDao.findByQgroups(descendantQgroups);
			}
		}
	}

	@Override
	public List<Membership> findMatchQusers(final ProcessInstance processInstance,
											final List<Membership> preAllocateMemberships) {
        // Only memberships from the given list can be returned here; the store is not queried.
        List<Membership> results = new ArrayList<Membership>();
        if (!isDescendantGroups()) {
            for (Membership membership : preAllocateMemberships) {
                // Compares the unboxed group id with qgroupId. Example: qgroupId 5 with leader
                // set, given (5, leader), (5, member), (7, leader): only the first is kept.
                if (membership.getQgroup().getId().longValue() == getQgroupId()) {
					// The leader flag only narrows the result; when it is false, leaders and
					// non-leaders both pass.
					if (isLeader() && !membership.isLeader()) {
						continue;
					}
					results.add(membership);
				}
            }
        } else {
            QgroupService qgroupService = QbpmConfiguration.getApplicationContext().getBean(QgroupService.class);
            for (Membership membership : preAllocateMemberships) {
                // Group membership is decided per membership by isDescendantQgroup, not by loading
                // the descendant list.
                if (!qgroupService.isDescendantQgroup(getQgroupId(), membership.getQgroup())) {
					continue;
				}
				if (isLeader() && !membership.isLeader()) {
					continue;
				}
				results.add(membership);
            }
        }
        return results;
	}
}
