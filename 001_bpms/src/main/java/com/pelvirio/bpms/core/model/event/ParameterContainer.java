/*
 * JAXB content type for parameter elements in the event-detail namespace: a single process-title,
 * a single process-id, and repeated data and param elements bound to lists. It has no root element
 * annotation, so it is bound only as a nested element, for example the send element of http-send.
 */
package com.pelvirio.bpms.core.model.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * 外部リレーションのないパラメータコンテナ
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ParameterContainer implements Serializable{
    /**
     * Null when the XML has no process-title element.
     */
    @XmlElement(name = "process-title", namespace = EventDetail.NAMESPACE_URI)
    private DataParameterConfiguration processTitle;
    @XmlElement(name = "process-id", namespace = EventDetail.NAMESPACE_URI)
    private DataParameterConfiguration processId;
    /**
     * Each repeated data element adds one entry. The list starts empty, so getData is non-null
     * unless setData stores null; rewriteDataDefinitionId checks for that.
     */
    @XmlElement(name = "data", namespace = EventDetail.NAMESPACE_URI)
    private List<DataParameterConfiguration> data = new ArrayList<DataParameterConfiguration>();
    @XmlElement(name = "param", namespace = EventDetail.NAMESPACE_URI)
    private List<DataParameterConfiguration> params = new ArrayList<DataParameterConfiguration>();
	
    public DataParameterConfiguration getProcessTitle() {
		return processTitle;
	}
	public void setProcessTitle(DataParameterConfiguration processTitle) {
		this.processTitle = processTitle;
	}
	public DataParameterConfiguration getProcessId() {
		return processId;
	}
	public void setProcessId(DataParameterConfiguration processId) {
		this.processId = processId;
	}
	public List<DataParameterConfiguration> getData() {
		return data;
	}
	public void setData(List<DataParameterConfiguration> data) {
		this.data = data;
	}
	public List<DataParameterConfiguration> getParams() {
		return params;
	}
	public void setParams(List<DataParameterConfiguration> params) {
		this.params = params;
	}
}
