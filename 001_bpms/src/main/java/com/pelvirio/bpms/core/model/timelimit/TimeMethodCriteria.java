package com.pelvirio.bpms.core.model.timelimit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;

/**
 * A limit counted from a point in time of the workitem or of its process instance; the method
 * names that point and the minutes added to it.
 */
@XmlAccessorType(XmlAccessType.NONE)
public abstract class TimeMethodCriteria extends Criteria {

	@XmlElementRef(type = CreationTime.class)
	private TimeMethod method;

	public TimeMethod getMethod() {
		return method;
	}

}
