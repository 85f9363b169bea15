/*
 * Same shape as ParameterContainer, but its child elements carry no namespace, so it binds XML in
 * which process-title, process-id, data and param are unqualified. With XmlAccessType.NONE only
 * the four annotated fields are read or written.
 */
package com.pelvirio.bpms.core.model.event;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * ネームスペースなしのパラメータコンテナ
 *
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ParameterContainerNoNS implements Serializable {
    @XmlElement(name = "process-title")
    private DataParameterConfiguration processTitle;
    @XmlElement(name = "process-id")
    private DataParameterConfiguration processId;
    /**
     * Starts empty, so a document without data elements still gives an empty list rather than
     * null.
     */
    @XmlElement(name = "data")
    private List<DataParameterConfiguration> data = new ArrayList<DataParameterConfiguration>();
    @XmlElement(name = "param")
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
