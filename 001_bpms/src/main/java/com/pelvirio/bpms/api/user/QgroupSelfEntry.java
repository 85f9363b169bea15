/*
 * Group view that also records whether the group is primary, taken from Qgroup.isPrimary().
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.core.model.Qgroup;

public class QgroupSelfEntry extends QgroupEntry {

	private boolean primary;

	public QgroupSelfEntry(){
	}

	public QgroupSelfEntry(Qgroup qgroup){
		super(qgroup);
		this.primary = qgroup.isPrimary();
	}

	public boolean isPrimary() {
		return primary;
	}
}
