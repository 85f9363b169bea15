package com.pelvirio.bpms.core.model.timelimit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A point in time (the subclass) and the minutes after it at which the limit falls.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class TimeMethod {

	@XmlAttribute
	private long minutes;

	public long getMinutes() {
		return minutes;
	}

}
