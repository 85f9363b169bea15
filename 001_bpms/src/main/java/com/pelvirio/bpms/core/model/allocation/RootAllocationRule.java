/*
 * A top-level rule that wraps one child rule, held as element 0 of the container's list, and
 * chooses candidate memberships for a workitem. For a workitem it first tries two shortcuts based
 * on the workitem's swimlane instance. If retainFamiliar is set, it reuses the user already
 * allocated there. Otherwise, or if no user is allocated, it reuses the offered candidates of
 * another workitem that is OFFERED. Only when neither shortcut applies is the child evaluated
 * against the process instance. The process-instance forms delegate to the child and return null
 * when no child is set.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.OfferedQuserDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.OfferedQuser;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SwimlaneInstance;
import com.pelvirio.bpms.core.model.Workitem;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="allocation-rule")
@XmlAccessorType(XmlAccessType.NONE)
public
class RootAllocationRule extends ContainerRule {

	/**
	 * The value defaults to true when the XML attribute is absent.
	 */
	@XmlAttribute(name="retain-familiar")
    private boolean retainFamiliar = true;

	/**
	 * This replaces the first rule instead of appending, so repeated calls keep a single rule.
	 */
	public void setRule(AllocationRule rule) {
		if (getRules().size() >=1) {
			getRules().set(0,  rule);
		} else {
			addRule(rule);
		}
	}

	public AllocationRule getRule() {
		if (getRules().size() >=1) {
			return getRules().get(0);
		} else {
			return null;
		}
	}

	public boolean isRetainFamiliar() {
		return retainFamiliar;
	}


	/**
	 * When ignoreRetainFamiliar is true, both the already-allocated and the already-offered
	 * shortcuts are bypassed.
	 */
	public List<Membership> findMatchQusers(Workitem workitem, boolean ignoreRetainFamiliar) {
		if (ignoreRetainFamiliar) {
			return getRule().findMatchQusers(workitem.getProcessInstance());
		} else {
			return findMatchQusers(workitem);
		}
	}

	public List<Membership> findMatchQusers(Workitem workitem) {

		SwimlaneInstance swi = workitem.getSwimlaneInstance();

		// The allocated-user shortcut requires retainFamiliar. The offered-sibling search runs
		// whenever that shortcut does not apply, whatever the value of retainFamiliar.
		if (retainFamiliar == true && swi.getAllocatedQuserId() != null) {
			return alreadyAllocated(workitem);
		} else {

			for (Workitem wi : swi.getWorkitems()) {

				// The workitem itself is skipped by id so that its own state cannot trigger the
				// shortcut. The first other OFFERED workitem found wins.
				if (wi.getId().longValue() == workitem.getId().longValue()) {
					continue;
				}

				if (wi.getState() == Workitem.State.OFFERED) {
					return alreadyOffered(wi);
				}
			}

			return getRule().findMatchQusers(workitem.getProcessInstance());
		}
	}

	private List<Membership> alreadyAllocated(Workitem workitem) {
		List<Membership> offeringQusers = new LinkedList<Membership>();

		QuserDao quserDao = QbpmConfiguration.getApplicationContext().getBean(QuserDao.class);
		MembershipDao membershipDao = QbpmConfiguration.getApplicationContext().getBean(MembershipDao.class);

		SwimlaneInstance swi = workitem.getSwimlaneInstance();
		Quser quser = quserDao.findOrException(swi.getAllocatedQuserId());

		// Without an allocated group, the user's memberships are filtered by the child rule, and
		// if none pass, all of them are returned so that the allocated user stays a candidate. For
		// example, a user in G1 and G2 whose rule matches only G2 gets the G2 membership; if it
		// matches neither, the user gets both.
		if (swi.getAllocatedQgroupId() == null) {
			List<Membership> memberships = membershipDao.findByQuser(quser);

			// filtering
			List<Membership> matchQusers = getRule().findMatchQusers(workitem.getProcessInstance(), memberships);
			if (matchQusers.size() != 0) {
				return matchQusers;
			} else {
				return memberships;
			}
		} else {
			// emulation
			QgroupDao qgroupDao = QbpmConfiguration.getApplicationContext().getBean(QgroupDao.class);
			Qgroup qgroup = qgroupDao.find(swi.getAllocatedQgroupId());
			if (qgroup == null) {
				qgroup = new Qgroup();
				qgroup.setId(swi.getAllocatedQgroupId());
				qgroup.setName(swi.getAllocatedQgroupName());
			}

			Membership membership = new Membership(quser, qgroup, null);
			offeringQusers.add(membership);
			return offeringQusers;
		}
	}

	private List<Membership> alreadyOffered(Workitem workitem) {
		List<Membership> offeringQusers = new LinkedList<Membership>();

		OfferedQuserDao dao = QbpmConfiguration.getApplicationContext().getBean(OfferedQuserDao.class);

		Workitem offeredWorkitem = workitem;

		// The result holds the memberships recorded as offered for that sibling workitem, in the
		// order the DAO returns them.
		for (OfferedQuser oq : dao.findByWorkitem(offeredWorkitem)) {
			offeringQusers.add(oq.getMembership());
		}

		return offeringQusers;
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance,
			List<Membership> memberships) {
		// A null result, not an empty list, signals that no child rule is set.
		if (getRule() != null) {
			return getRule().findMatchQusers(processInstance, memberships);
		} else {
			return null;
		}
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance) {
		if (getRule() != null) {
			return getRule().findMatchQusers(processInstance);
		} else {
			return null;
		}
	}
}
