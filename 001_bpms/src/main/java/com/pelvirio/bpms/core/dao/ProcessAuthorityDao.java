/*
 * Extends GenericJpaDao for ProcessAuthority. It offers list queries by Quser, by
 * ProcessModelInfo, and by ProcessModelInfo plus a ProcessAuthority.Type. The third kind also
 * names a target: a Quser, a Qgroup, or a Qgroup with a membership role. Bulk removals by Quser or
 * Qgroup complete the set.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface ProcessAuthorityDao extends
		GenericJpaDao<ProcessAuthority, Long> {
	
	List<ProcessAuthority> findByQuser(Quser quser);

	List<ProcessAuthority> findByProcessModelInfo(ProcessModelInfo processModelInfo);

	List<ProcessAuthority> findByProcessModelInfoTypeQuser(ProcessModelInfo processModelInfo, ProcessAuthority.Type type, Quser notifiedQuser);

	List<ProcessAuthority> findByProcessModelInfoTypeQgroup(ProcessModelInfo processModelInfo, ProcessAuthority.Type type, Qgroup notifiedQGroup);

	/**
	 * The role is a plain String, the same form MembershipDao takes for its role filters.
	 */
	List<ProcessAuthority> findByProcessModelInfoTypeQgroupRole(ProcessModelInfo processModelInfo, ProcessAuthority.Type type, Qgroup notifiedQGroup, String membershipRole);

	/**
	 * 
	 * @param quser
	 * @return number of removed entities
	 */
	Integer removeByQuser(Quser quser);

	/**
	 * 
	 * @param qgroup
	 * @return number of removed entities
	 */
	Integer removeByQgroup(Qgroup qgroup);

}
