/*
 * Declares lookups for Quser entities keyed by Long, on top of GenericJpaDao. Several filters (all
 * users, name, group, name with group) come as a full list, an offset/limit page and a Long count.
 * Other finders select users by email, system authority, process authority, or involvement in a
 * process instance.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface QuserDao extends GenericJpaDao<Quser, Long> {
	Quser queryByEmail(String email);

	List<Quser> findByNoMembership();
	List<Quser> findBySystemAuthority(SystemAuthority.Type type);
	List<Quser> findByProcessAuthorityAndProcessModelInfo(ProcessAuthority.Type type, ProcessModelInfo processModelInfo);

	Long queryCountAll();
	List<Quser> findAllSorted();
	/**
	 * Paged variants take offset before limit, ahead of any filter argument, so their argument
	 * order differs from the unpaged finders.
	 */
	List<Quser> pageFindAllSorted(int offset, int limit);

	List<Quser> findByName(String name);
	List<Quser> pageFindByName(int offset, int limit, String name);
	Long queryCountByName(String name);

	List<Quser> pageFindByNameOrEmail(int offset, int limit, String nameOrEmail);
	Long queryCountByNameOrEmail(String nameOrEmail);

	List<Quser> findByQgroup(Qgroup qgroup);
	List<Quser> pageFindByQgroup(int offset, int limit, Qgroup qgroup);
	Long queryCountByQgroup(Qgroup qgroup);

	List<Quser> findByNameAndQgroup(String name, Qgroup qgroup);
	List<Quser> pageFindByNameAndQgroup(int offset, int limit, String name, Qgroup qgroup);
	Long queryCountByNameAndQgroup(String name, Qgroup qgroup);

	List<Quser> findProcessInvolved(Long processInstanceId);

	/**
	 * Takes a Quser and an authority type but returns a Quser rather than a boolean, despite the
	 * query-style name.
	 */
	Quser queryHasSystemAuthority(Quser quser, SystemAuthority.Type type);
}
