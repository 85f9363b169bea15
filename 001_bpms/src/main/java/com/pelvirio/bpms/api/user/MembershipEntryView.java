/*
 * Read-only membership view that adds user and group names and emails to the ids and role of
 * MembershipEntry and is built straight from a Membership. Its two comparators sort views by group
 * id or by user id, comparing the Long values of those ids rather than their text.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;

import java.util.Comparator;

public class MembershipEntryView extends MembershipEntry {
	
    
    private String quserName;
    private String quserEmail;
    private String qgroupName;
    private String qgroupEmail;

    static public class QgroupIdComparator implements Comparator<MembershipEntryView> {
        @Override
        public int compare(MembershipEntryView o1,MembershipEntryView o2) {
            return o1.getQgroupIdAsLong().compareTo(o2.getQgroupIdAsLong());
        }
    }

    static public class QuserIdComparator implements Comparator<MembershipEntryView> {
        @Override
        public int compare(MembershipEntryView o1,MembershipEntryView o2) {
            return o1.getQuserIdAsLong().compareTo(o2.getQuserIdAsLong());
        }
    }


 	public MembershipEntryView() {
    }
 	
 	/**
 	 * Expects the membership to have both a user and a group with ids. The id texts are taken from
 	 * them and passed to the parent constructor before the names and emails are copied.
 	 */
 	public MembershipEntryView(Membership membership){
 		super(membership.getQuser().getId().toString(), membership.getQgroup().getId().toString(), membership.getRole());
 		Qgroup qgroup = membership.getQgroup();
        Quser quser = membership.getQuser();
        quserName = quser.getName();
        quserEmail = quser.getEmail();
        qgroupName = qgroup.getName();
        qgroupEmail = qgroup.getEmail();
 	}

    public String getQgroupName() {
        return qgroupName;
    }

	public String getQgroupEmail() {
		return qgroupEmail;
	}

    public String getQuserName() {
        return quserName;
    }

    public String getQuserEmail() {
        return quserEmail;
    }

}
