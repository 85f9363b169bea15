/*
 * JAXB-bound http-send element in the event-detail namespace: the url travels as an attribute, and
 * the send parameters are a nested send element.
 */
package com.pelvirio.bpms.core.model.event;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * http-sendエレメント
 *
 */
@XmlRootElement(name = "http-send",namespace = EventDetail.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class HttpSendConfiguration implements Serializable {

	@XmlAttribute
    private String url = "";//送信先URL

    /**
     * Starts as an empty container, so a freshly built instance never returns null here;
     * setSendParam can still put null in.
     */
    @XmlElement(name="send",namespace = EventDetail.NAMESPACE_URI)
    private ParameterContainer sendParam = new ParameterContainer();

    /**
     * Prints only the url; the send parameters are left out.
     */
    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("url: " + url).append('\n');
	return sBuilder.toString();
    }
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	public ParameterContainer getSendParam() {
		return sendParam;
	}
	public void setSendParam(ParameterContainer sendParam) {
		this.sendParam = sendParam;
	}
}
