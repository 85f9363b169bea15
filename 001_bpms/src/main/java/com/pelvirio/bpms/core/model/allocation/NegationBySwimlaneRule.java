/*
 * Removes from a candidate list, in place, every membership of the user already allocated to the
 * configured swimlane of the same process instance. It does nothing when the process instance is
 * null or the swimlane is missing or not yet allocated to a user. Both findMatchQusers forms
 * throw, so the rule only works as a negative rule.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SwimlaneInstance;

import java.util.Iterator;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name="not-swimlane")
@XmlAccessorType(XmlAccessType.NONE)
public
class NegationBySwimlaneRule extends AbstractSwimlaneRule implements NegativeRule {

	private final static Logger log = LoggerFactory
			.getLogger(NegationBySwimlaneRule.class);

	@Override
	public void removeMatchQusers(ProcessInstance pi,
			List<Membership> memberships) {
		if (pi == null) {
			if (log.isInfoEnabled()) log.info("ProcessInstance == null");
			return;
		}

		Quser quser = null;

		for (SwimlaneInstance swli : pi.getSwimlaneInstances()) {
			// Only the first matching swimlane instance counts.
			if (swli.getSwimlane().getId() == getSwimlaneId()) {
				if (swli.getAllocatedQuserId() == null) {
					if (log.isInfoEnabled()) log.info("swimlane instance is not allocated yet :" + swli.getId());
					return;
				}
				QuserDao dao = QbpmConfiguration.getApplicationContext().getBean(QuserDao.class);
				quser = dao.findOrException(swli.getAllocatedQuserId());
				break;
			}
		}

		if (quser == null) {
			if (log.isInfoEnabled()) log.info("Swimlane not found or Quser not found " + getSwimlaneId());
			return;
		}

		// An explicit Iterator allows entries to be removed during the loop. Every membership of
		// that user is removed, whatever its group.
		for (Iterator<Membership> it = memberships.iterator(); it.hasNext();) {
			if (it.next().getQuser().getId().longValue() == quser.getId().longValue()) {
				it.remove();
			}
		}
	}


	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance) {
		// Containers such as OrRule skip NegativeRule children, so they never reach these throwing
		// methods.
		throw new IllegalArgumentException();
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance,
			List<Membership> memberships) {
		throw new IllegalArgumentException();
	}

}
