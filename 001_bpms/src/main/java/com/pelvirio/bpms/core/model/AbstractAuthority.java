/*
 * Mapped superclass for authority rows. Each row names a user, a group, or a group with a role
 * string, and the class renders that target and role as localized text. The role text comes from
 * Membership. The target text uses messages looked up in the current context's application context
 * in the configured locale.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;

import java.io.Serializable;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import org.springframework.context.MessageSource;

@MappedSuperclass
public class AbstractAuthority implements Serializable {

	@ManyToOne(targetEntity = Quser.class)
	@JoinColumn(name = "quser_id", nullable = true, referencedColumnName = "id")
	private Quser quser;
	@ManyToOne(targetEntity = Qgroup.class)
	@JoinColumn(name = "qgroup_id", nullable = true, referencedColumnName = "id")
	private Qgroup qgroup;

	@Column(name = "role", nullable = true, length = 1000)
	private String role;

	public Quser getQuser() {
		return quser;
	}

	public void setQuser(Quser quser) {
		this.quser = quser;
	}

	public Qgroup getQgroup() {
		return qgroup;
	}

	public void setQgroup(Qgroup qgroup) {
		this.qgroup = qgroup;
	}

	
	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getRoleForView() {
		return Membership.getRoleForView(role);
	}
	
	/**
	 * The user takes precedence over the group. For example, a row with both set renders the user
	 * message, and the group and role are ignored. A group row uses the leader message only when
	 * Membership.isLeader(role) holds. A row with neither set returns an empty string without
	 * looking up any message.
	 */
	public String getTargetForView() {
		MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext().getApplicationContext();
		Locale locale = QbpmConfiguration.getLocale();
		if (quser != null)
			return messageSource.getMessage("message.Authority.Quser",
					new String[] { quser.getName() }, locale);
		else if(qgroup != null) {
			if (Membership.isLeader(role))
				return messageSource.getMessage("message.Authority.Qgroup.Leader",
						new String[] { qgroup.getName() }, locale);
			else
				return messageSource.getMessage("message.Authority.Qgroup",
						new String[] { qgroup.getName() }, locale);
		}
		else
			return "";
	}
	
}
