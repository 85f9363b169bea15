/*
 * Declares SystemAuthority lookups by user, or by authority type combined with a user, a group, or
 * a group and role string. It also declares bulk removals by user or by group that return an
 * Integer.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface SystemAuthorityDao extends GenericJpaDao<SystemAuthority, Long> {
	List<SystemAuthority> findByQuser(Quser quser);
	List<SystemAuthority> findByTypeQuser(SystemAuthority.Type type, Quser quser);
	List<SystemAuthority> findByTypeQgroup(SystemAuthority.Type type, Qgroup qgroup);
	List<SystemAuthority> findByTypeQgroupRole(SystemAuthority.Type type, Qgroup qgroup, String role);

	Integer removeByQuser(Quser quser);
	Integer removeByQgroup(Qgroup qgroup);
}
