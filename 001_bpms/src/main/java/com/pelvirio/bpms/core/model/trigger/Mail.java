package com.pelvirio.bpms.core.model.trigger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sends the trigger's notification mail. A process trigger's mail goes to the group in mailTo,
 * for example &lt;mail&gt;&lt;to qgroup-id="3"/&gt;&lt;/mail&gt;; a user trigger's mail has no
 * mailTo and goes to the user.
 */
@XmlRootElement(name = "mail", namespace = "trigger-action")
@XmlAccessorType(XmlAccessType.NONE)
public class Mail implements TriggerAction {

	@XmlElement(name = "to", namespace = "trigger-action")
	private MailTo mailTo;

	public MailTo getMailTo() {
		return mailTo;
	}

}
