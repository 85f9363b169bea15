/*
 * Binds one mail element of the action list: each address child element becomes an Address holding
 * its group-id attribute, in document order.
 */
package com.pelvirio.bpms.core.model.timelimit.action;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Mails the given groups when the time limit passes; run by core.timer.WorkitemTimeoutMailService.
 * The archive import rewrites the group ids.
 */
@XmlRootElement(name = "mail", namespace = ActionContainer.NAMESPACE_URI)
@XmlAccessorType(XmlAccessType.NONE)
public class MailAction extends Action {

	/**
	 * Starts as an empty list, so a mail element without address children yields no recipients
	 * rather than null.
	 */
	@XmlElement(name = "address", namespace = ActionContainer.NAMESPACE_URI)
	private List<Address> addresses = new ArrayList<Address>();

	public List<Address> getAddresses() {
		return addresses;
	}

	@Override
	public String getServiceComponentName() {
		// Must match the bean id WorkitemTimeoutMailService is declared under.
		return "workitemTimeoutMailService";
	}

	/**
	 * One recipient group.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class Address {

		/**
		 * Null when the attribute is left out.
		 */
		@XmlAttribute(name = "group-id")
		private Long groupId;

		public Long getGroupId() {
			return groupId;
		}

		public void setGroupId(Long groupId) {
			this.groupId = groupId;
		}

	}

}
