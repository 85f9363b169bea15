/*
 * JAXB-mapped select detail that adds the id of a process data definition to AbstractSelectDetail,
 * written as a definition-id element in the shared definition-detail namespace.
 */
package com.pelvirio.bpms.core.model.processdata;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * With access type NONE only annotated members are bound, so definitionId is the only field this
 * class adds to the XML.
 */
@XmlRootElement(name = "process-data-select-detail", namespace = ProcessDataDefinitionDetail.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class ProcessDataSelectDetail extends AbstractSelectDetail {
	
	@XmlElement(name = "definition-id", namespace = ProcessDataDefinitionDetail.NAMESPACE_URI)
	private Long definitionId;

	/* constructors */
	
	public ProcessDataSelectDetail() {
	}
	
	/* getters and setters */
	
	public Long getDefinitionId() {
		return definitionId;
	}

	public void setDefinitionId(Long definitionId) {
		this.definitionId = definitionId;
	}
}
