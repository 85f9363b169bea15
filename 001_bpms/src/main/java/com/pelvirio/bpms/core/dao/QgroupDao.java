/*
 * Extends GenericJpaDao for Qgroup with sorted and paged listings, a count, and a parent id query.
 * It adds a root group lookup, the parameterless findByNoQuser and a role-string variant, name
 * queries by exact and like matching with paging and count, and a query by Quser.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface QgroupDao extends GenericJpaDao<Qgroup, Long> {

	List<Qgroup> findAllSorted();

	/**
	 * 
	 * @param offset
	 * @param limit
	 */
	List<Qgroup> pageFindAllSorted(int offset, int limit);

	Long queryCountAll();

	List<Qgroup> findByParentQgroupId(Long parentQgroupId);

	Qgroup queryRootGroup();

	List<Qgroup> findByNoQuser();
	
	List<Qgroup> findByNoRoleQuser(String role);

	Qgroup queryByName(String name);

	List<Qgroup> findByNameLike(String q);

	List<Qgroup> pageFindByNameLike(int offset, int limit, String q);

	Long queryCountByNameLike(String q);

	List<Qgroup> findByNameEqual(String q);
	
	List<Qgroup> findByQuser(Quser quser);

}
