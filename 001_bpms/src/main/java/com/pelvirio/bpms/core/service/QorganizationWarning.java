/*
 * Gathers three organization warning lists: users with no membership, groups with no leader and
 * groups with no member. Whenever either group list is set, merge drops from the no-leader list
 * every group that is also in the no-member list, so a group without members is reported only
 * under that warning, whichever setter runs first.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.collect.Iterables;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class QorganizationWarning {

	private List<Quser> noMembershipQusers;

	private List<Qgroup> noLeaderQgroups;

	private List<Qgroup> noMemberQgroups;

	public List<Quser> getNoMembershipQusers() {
		return noMembershipQusers;
	}

	public void setNoMembershipQusers( List<Quser> noMembershipQusers ) {
		this.noMembershipQusers = noMembershipQusers;
	}

	public List<Qgroup> getNoLeaderQgroups() {
		return noLeaderQgroups;
	}

	public void setNoLeaderQgroups( List<Qgroup> noLeaderQgroups ) {
		this.noLeaderQgroups = noLeaderQgroups;
		merge();
	}

	public List<Qgroup> getNoMemberQgroups() {
		return noMemberQgroups;
	}

	public void setNoMemberQgroups( List<Qgroup> noMemberQgroups ) {
		this.noMemberQgroups = noMemberQgroups;
		merge();
	}

	/**
	 * Does nothing while either list is null or empty; otherwise Iterables.removeAll edits the
	 * held no-leader list in place, so that list must be modifiable.
	 */
	private void merge() {
		if ( CollectionUtils.isEmpty( noMemberQgroups ) || CollectionUtils.isEmpty( noLeaderQgroups ) ) {
			return;
		}
		Iterables.removeAll( noLeaderQgroups, noMemberQgroups );
	}
}
