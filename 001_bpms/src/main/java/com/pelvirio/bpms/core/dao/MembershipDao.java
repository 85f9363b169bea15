/*
 * Extends GenericJpaDao for Membership, which links Quser and Qgroup. It offers list queries by
 * one group id or by a list of Qgroup entities, each with an optional role-string variant. It also
 * has queries by Quser, a single lookup for a Quser and Qgroup pair, and bulk removals by either
 * side.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface MembershipDao extends GenericJpaDao<Membership, Long> {

	List<Membership> findByQgroupId(Long qgroupId);
	
	List<Membership> findByQgroupIdAndRole(Long qgroupId, String role);
	
	List<Membership> findByQgroups(List<Qgroup> qgroups);
	
	List<Membership> findByQgroupsAndRole(List<Qgroup> qgroups, String role);
	
	List<Membership> findByQuser(Quser quser);

	List<Membership> findAllWithoutQuser(Quser quser);
	
	Membership queryByQuserAndQgroup(Quser quser, Qgroup qgroup);
	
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
