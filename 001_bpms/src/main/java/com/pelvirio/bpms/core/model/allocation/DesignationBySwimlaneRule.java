/*
 * Proposes as candidates the members of the group already allocated to another swimlane of the
 * same process instance, optionally narrowed to that group's parent or to members whose role is
 * "_leader". Both lookups rely on findBaseGroup, which scans the instance's swimlane instances for
 * the configured swimlane id and loads the allocated group through QgroupDao. Any failure there
 * yields an empty list rather than an exception. The one-argument form queries MembershipDao,
 * while the two-argument form filters the list it is given.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.SwimlaneInstance;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name="swimlane")
@XmlAccessorType(XmlAccessType.NONE)
public
class DesignationBySwimlaneRule extends AbstractSwimlaneRule implements PositiveRule {

	private final static Logger log = LoggerFactory
			.getLogger(DesignationBySwimlaneRule.class);

	// Resolves the group allocated to the swimlane; throws IllegalArgumentException when it cannot be determined.
	private Qgroup findBaseGroup(ProcessInstance pi) {
		if (pi == null) {
		    if (log.isInfoEnabled()) log.info("process instance is null");
			throw new IllegalArgumentException();
		}

		Qgroup baseGroup = null;

		for (SwimlaneInstance swli : pi.getSwimlaneInstances()) {
			// Only the first swimlane instance with this swimlane id is used, because the break
			// below stops the scan.
			if (swli.getSwimlane().getId() == getSwimlaneId()) {
				if (swli.getAllocatedQgroupId() == null) {
					if (log.isInfoEnabled()) log.info("swimlane instance is not allocated yet :" + swli.getId());
					throw new IllegalArgumentException();
				}
				QgroupDao dao = QbpmConfiguration.getApplicationContext().getBean(QgroupDao.class);
				// A null from find, or finding no matching swimlane instance at all, leaves
				// baseGroup null so that the check below rejects it.
				baseGroup = dao.find(swli.getAllocatedQgroupId());
				break;
			}
		}

		if (baseGroup == null) {
			if (log.isInfoEnabled()) log.info("group is not found");
			throw new IllegalArgumentException();
		}
		
		// This check lets callers that read getParentQgroup() while isParentGroup() is set rely on
		// the parent being non-null.
		if (isParentGroup()) {
			if (baseGroup.getParentQgroup() == null) {
				if (log.isInfoEnabled()) log.info("parent group is not found :" +baseGroup.getId());
				throw new IllegalArgumentException();			
			}
		}

		return baseGroup;
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance pi) {
		Qgroup baseGroup = null;
		
		try {
			baseGroup = findBaseGroup(pi);
		} catch (IllegalArgumentException e) {
			return new ArrayList<Membership>();
		}

		MembershipDao dao = QbpmConfiguration
				.getApplicationContext().getBean(MembershipDao.class);

		if (isLeader() && isParentGroup()) {
			return dao.findByQgroupIdAndRole(baseGroup.getParentQgroup().getId(), "_leader");
		} else if (isLeader()) {
			return dao.findByQgroupIdAndRole(baseGroup.getId(), "_leader");
		} else if (isParentGroup()) {
			return dao.findByQgroupId(baseGroup.getParentQgroup().getId());
		} else {
			return dao.findByQgroupId(baseGroup.getId());
		}
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance,
			List<Membership> memberships) {
		List<Membership> results = new ArrayList<Membership>();

		Qgroup baseGroup = null;
		try {
			baseGroup = findBaseGroup(processInstance);
		} catch (IllegalArgumentException e) {
			return results;
		}

		// The group test and the leader test both apply: with leader and parent set, a membership
		// is kept only if its group id equals the parent's id and its role is "_leader". Ids are
		// compared as long values.
		for (Membership m : memberships) {
			if (isParentGroup()
					&& m.getQgroup().getId().longValue() != baseGroup.getParentQgroup().getId().longValue()) {
				continue;
			} else if (!isParentGroup() && m.getQgroup().getId().longValue() != baseGroup.getId().longValue()) {
				continue;
			}

			if (isLeader() && !"_leader".equals(m.getRole())) {
				continue;
			}

			results.add(m);
		}

		return results;
	}

}
