/*
 * Matches the user stored in a process-data value of the given instance, found by definition id
 * through the bean named "instanceQuserDao". The one-argument form returns every membership of
 * that user. The pre-allocated form keeps only the given memberships whose user id equals it. A
 * null instance, a missing data entry or an empty value yields an empty list in both forms.
 */
package com.pelvirio.bpms.core.model.allocation;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.processdata.InstanceQuser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "process-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DesignationByProcessDataRule extends AbstractAllocationRule implements PositiveRule {

	/**
	 * Id of the process-data definition whose value holds the user to allocate to.
	 */
	@XmlAttribute(name = "definition-id")
	private long processDataDefinitionId;

	public long getProcessDataDefinitionId() {
		return processDataDefinitionId;
	}

	public void setProcessDataDefinitionId(final long processDataDefinitionId) {
		this.processDataDefinitionId = processDataDefinitionId;
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance) {
		if (processInstance == null) {
			return new ArrayList<Membership>();
		}

		// Fetched by bean name with the raw GenericDataInstanceDao type, so the InstanceQuser type
		// argument is not checked.
		GenericDataInstanceDao<InstanceQuser> instanceQuserDao = QbpmConfiguration.getApplicationContext().getBean("instanceQuserDao", GenericDataInstanceDao.class);
		InstanceQuser instanceQuser = instanceQuserDao.queryByProcessInstanceAndProcessDataDefinitionId(
				processInstance, getProcessDataDefinitionId());
		if (instanceQuser == null) {
			return new ArrayList<Membership>();
		}
		Quser quser = instanceQuser.getValue();
		if (quser == null) {
			return new ArrayList<Membership>();
		}
		MembershipDao membershipDao = QbpmConfiguration.getApplicationContext().getBean(MembershipDao.class);
		// Returns the user's memberships in all groups; no group or role filter is applied.
		return membershipDao.findByQuser(quser);
	}

	@Override
	public List<Membership> findMatchQusers(ProcessInstance processInstance, List<Membership> preAllocateMemberships) {
		if (processInstance == null){
			return new ArrayList<Membership>();
		}

		GenericDataInstanceDao<InstanceQuser> instanceQuserDao = QbpmConfiguration.getApplicationContext().getBean("instanceQuserDao", GenericDataInstanceDao.class);
		InstanceQuser instanceQuser = instanceQuserDao.queryByProcessInstanceAndProcessDataDefinitionId(
				processInstance, getProcessDataDefinitionId());
		// Same guards as the one-argument form, combined in one test.
		if (instanceQuser == null || instanceQuser.getValue() == null) {
			return new ArrayList<Membership>();
		}
		Quser quser = instanceQuser.getValue();

		List<Membership> results = new ArrayList<Membership>();
		for (Membership membership : preAllocateMemberships) {
			// Users are compared by id value, not by object identity or equals. Example: stored
			// user id 12 and memberships for users 12, 12 and 30 leave the two for 12.
			if (membership.getQuser().getId().longValue() == quser.getId().longValue()) {
				results.add(membership);
			}
		}
		return results;
	}

}
