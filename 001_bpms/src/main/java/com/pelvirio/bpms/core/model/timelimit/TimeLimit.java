package com.pelvirio.bpms.core.model.timelimit;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The time limit of an activity, stored as XML in Activity.timeLimit, for example
 * <pre>
 * &lt;time-limit xmlns="time-limit"&gt;
 *     &lt;workitem&gt;&lt;creation-time minutes="1440"/&gt;&lt;/workitem&gt;
 * &lt;/time-limit&gt;
 * </pre>
 * or &lt;process-data process-data-definition-id="12"/&gt; in place of the workitem element.
 */
@XmlRootElement(name = "time-limit", namespace = TimeLimit.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class TimeLimit {

	/**
	 * Namespace shared by the time-limit elements.
	 */
	public static final String NAMESPACE_URI = "time-limit";

	@XmlElementRefs({
		@XmlElementRef(type = WorkitemCriteria.class),
		@XmlElementRef(type = ProcessInstanceCriteria.class),
		@XmlElementRef(type = ProcessDataCriteria.class),
	})
	private Criteria criteria;

	public Criteria getCriteria() {
		return criteria;
	}

}
