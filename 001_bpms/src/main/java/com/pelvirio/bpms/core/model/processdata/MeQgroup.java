/*
 * Defines a fixed pseudo group with id -1 and name "(Me)". Its members are looked up on each call
 * to findMembers: the user of the current QbpmContext is the group's only member.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;

import java.util.ArrayList;
import java.util.List;

public class MeQgroup extends Qgroup {

	public static Long ID = -1L;
	/**
	 * Initialize me-group
	 */
	public MeQgroup() {
		setId(ID);
		setName("(Me)");
		setEmail("");
	}
	
	/**
	 * Return user as the member
	 */
	public List<Membership> findMembers() {
		QbpmContext qbpmContext = QbpmConfiguration.getCurrentQbpmContext();
		Quser quser = qbpmContext.getQuser();
		// With no current user the group has no members; the result is a new empty list.
		if (quser == null) return new ArrayList<Membership>();
		Membership membership = new Membership();
		membership.setQuser(quser);
		return Lists.newArrayList(membership);
	}
}
