/*
 * Declares lookups of StartableQuser entries by user, activity, process model or process model
 * info id. It also declares bulk removals keyed by process model info id, user, group or
 * membership, each returning an Integer.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.StartableQuser;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface StartableQuserDao extends GenericJpaDao<StartableQuser, Long> {
	List<StartableQuser> findByQuser(Quser quser);
	List<StartableQuser> findByQuserAndActivity(Quser quser, Activity activity);
	/**
	 * The process model info id is a primitive long here and in the matching removal, so callers
	 * cannot pass null.
	 */
	List<StartableQuser> findByProcessModelInfoId(long processModelInfoId);
	List<StartableQuser> findByQuserAndProcessModel(Quser quser, ProcessModel processModel);
	Integer removeByProcessModelInfoId(long processModelInfoId);
	Integer removeByQuser(Quser quser);
	Integer removeByQgroup(Qgroup qgroup);
	Integer removeByMembership(Membership membership);
}
