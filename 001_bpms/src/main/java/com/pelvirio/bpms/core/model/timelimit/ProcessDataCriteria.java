package com.pelvirio.bpms.core.model.timelimit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The limit is the value of a date or datetime data item of the process instance.
 */
@XmlRootElement(name = "process-data", namespace = TimeLimit.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class ProcessDataCriteria extends Criteria {

	@XmlAttribute(name = "process-data-definition-id")
	private Long processDataDefinitionId;

	public Long getProcessDataDefinitionId() {
		return processDataDefinitionId;
	}

	public void setProcessDataDefinitionId(Long processDataDefinitionId) {
		this.processDataDefinitionId = processDataDefinitionId;
	}

}
