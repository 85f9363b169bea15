/*
 * Holds the qgroup-id attribute of a trigger mail's to element as a Long, null when the attribute
 * is absent.
 */
package com.pelvirio.bpms.core.model.trigger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * The recipient group of a Mail action.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class MailTo {

	@XmlAttribute(name = "qgroup-id")
	private Long toQgroupId;

	public Long getToQgroupId() {
		return toQgroupId;
	}

	public void setToQgroupId(Long toQgroupId) {
		this.toQgroupId = toQgroupId;
	}

}
