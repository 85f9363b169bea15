/*
 * One row of an organization listing, built either from the user of a membership or from a group,
 * with quser telling which. A name or email missing on the source becomes an empty string.
 */
package com.pelvirio.bpms.api.user;

import com.google.common.base.Objects;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;

public class QorgEntry {

	private String id;
	private String name;
	private String email;
	private boolean quser = false;
	private String quserId;

	public QorgEntry(){
	}

	public QorgEntry(Membership membership){
		if(membership.getId() != null){
			this.id = membership.getIdForView();
		}
		Quser user = membership.getQuser();
		// A membership without a user keeps name, email and quserId null and quser false, so only
		// the id is set.
		if (user == null) return;
		this.name = Objects.firstNonNull(user.getName(), "");
		this.email = Objects.firstNonNull(user.getEmail(), "");
		this.quserId = user.getIdForView();
		this.quser = true;
	}

	public QorgEntry(Qgroup qgroup){
		if(qgroup.getId() != null){
			this.id = qgroup.getId().toString();
		}
		this.name = Objects.firstNonNull(qgroup.getName(), "");
		this.email = Objects.firstNonNull(qgroup.getEmail(), "");
		// Group rows never carry a quserId.
		this.quser = false;
	}

	public String getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public String getEmail() {
		return email;
	}
	public boolean isQuser() {
		return quser;
	}
	public String getQuserId() {
		return quserId;
	}


}
