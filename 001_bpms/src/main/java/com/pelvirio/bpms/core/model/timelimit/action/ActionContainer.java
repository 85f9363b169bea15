package com.pelvirio.bpms.core.model.timelimit.action;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The actions of an activity's time limit, stored as XML in Activity.timeLimitAction, for example
 * <pre>
 * &lt;actions xmlns="time-limit-action"&gt;
 *     &lt;mail&gt;&lt;address group-id="3"/&gt;&lt;/mail&gt;
 *     &lt;fail-workitem/&gt;
 * &lt;/actions&gt;
 * </pre>
 * They run in document order.
 */
@XmlRootElement(name = "actions", namespace = ActionContainer.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class ActionContainer {

	/**
	 * Namespace shared by the time-limit action elements.
	 */
	public static final String NAMESPACE_URI = "time-limit-action";

	@XmlElementRefs({
		@XmlElementRef(type = FailWorkitemAction.class),
		@XmlElementRef(type = MailAction.class),
	})
	private List<Action> actions = new ArrayList<Action>();

	public List<Action> getActions() {
		return actions;
	}

}
