/*
 * Proposes a single fixed user, whose id comes from the XML id attribute, as the candidate through
 * every group membership that user holds.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="user")
@XmlAccessorType(XmlAccessType.NONE)
public
class DesignationByUserRule extends AbstractAllocationRule implements PositiveRule {

	@XmlAttribute(name="id")
    private long quserId;

	public long getQuserId() {
		return quserId;
	}

	public void setQuserId(long quserId) {
		this.quserId = quserId;
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance) {
		MembershipDao membershipDao = QbpmConfiguration.getApplicationContext().getBean(MembershipDao.class);
		QuserDao quserDao = QbpmConfiguration.getApplicationContext().getBean(QuserDao.class);

		// An id with no stored user yields an empty list instead of an error.
		Quser quser = quserDao.find(quserId);
		if (quser == null) {
			return new ArrayList<Membership>();
		}
		return membershipDao.findByQuser(quser);
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance,
			List<Membership> memberships) {
		List<Membership> results = new ArrayList<Membership>();

		// Every membership whose user id equals quserId is kept, whatever its group, in input
		// order, so an empty input gives an empty result.
		for (Membership m : memberships) {
			if (m.getQuser().getId() == quserId) {
				results.add(m);
			}
		}

		return results;
	}

}
