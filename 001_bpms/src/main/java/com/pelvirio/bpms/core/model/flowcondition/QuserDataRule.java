/*
 * Passes when the user held in a user-type data item matches an allocation rule. evaluate finds
 * the data instance by definition id and reads its Quser. It loads that user's memberships through
 * the application context and wraps the allocation rule in a RootAllocationRule. AllocationService
 * then filters those memberships against the instance's process instance, and any match gives
 * true.
 */
package com.pelvirio.bpms.core.model.flowcondition;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.allocation.AllocationRule;
import com.pelvirio.bpms.core.model.allocation.DesignationByGroupRule;
import com.pelvirio.bpms.core.model.allocation.RootAllocationRule;
import com.pelvirio.bpms.core.model.processdata.InstanceQuser;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.service.AllocationService;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "quser-data-rule")
@XmlAccessorType(XmlAccessType.NONE)
public class QuserDataRule extends FlowConditionRuleBase {
	@XmlAttribute(name = "definition-id")
	private Long definitionId = null;
	/**
	 * JAXB binds only a DesignationByGroupRule child element into this field.
	 */
	@XmlElementRefs({ @XmlElementRef(type = DesignationByGroupRule.class) })
	private AllocationRule allocationRule;

	public Long getDefinitionId() {
		return definitionId;
	}

	public void setDefinitionId(Long definitionId) {
		this.definitionId = definitionId;
	}

	public AllocationRule getAllocationRule() {
		return allocationRule;
	}

	public void setAllocationRule(AllocationRule allocationRule) {
		this.allocationRule = allocationRule;
	}

	/*
	 * ユーザ型データ項目の値のユーザが、割り当てルールに一致するかを評価
	 */
	@Override
	public boolean evaluate(List<ProcessDataInstance> dataInstances) {
		for (ProcessDataInstance data : dataInstances) {
			if (data.getProcessDataDefinition().getId()
					.longValue() == this.definitionId.longValue()) {

				// A matching definition that is not a QUSER item, or an instance that is not
				// InstanceQuser, fails the rule without the cast below.
				if (data.getDataType() != ProcessDataDefinition.DataType.QUSER
						|| (!(data instanceof InstanceQuser))) {
					return false;
				}

				InstanceQuser instanceQuser = (InstanceQuser) data;

				Quser quser = instanceQuser.getValue();
				// An empty user field fails the rule, since there is no one to match.
				if (quser == null) {
					return false;
				}

				// Only this user's memberships are candidates, so the allocation check is limited
				// to them.
				List<Membership> ms = QbpmConfiguration.getApplicationContext()
						.getBean(MembershipDao.class).findByQuser(quser);

				// A fresh root is built on each call, so nothing is shared between evaluations.
				RootAllocationRule rootRule = new RootAllocationRule();
				rootRule.setRule(this.allocationRule);

				List<Membership> results = QbpmConfiguration.getApplicationContext()
						.getBean(AllocationService.class)
						.findMatchQusers(rootRule, data.getProcessInstance(), ms);
				// One matching membership is enough, e.g. a user in two groups where only one fits
				// still passes.
				if (results.size() != 0) {
					return true;
				}
				return false;
			}
		}
		// Thrown as an Error, which catch blocks for Exception do not intercept.
		throw new Error("存在しないデータ項目の評価:" + definitionId);
	}
}
