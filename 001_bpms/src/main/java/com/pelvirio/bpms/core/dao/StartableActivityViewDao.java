/*
 * Declares StartableActivityView lookups for one Quser, optionally narrowed by a category string
 * or by id.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.StartableActivityView;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface StartableActivityViewDao extends GenericJpaDao<StartableActivityView, Long> {
	List<StartableActivityView> findByQuser(Quser quser);
	List<StartableActivityView> findByQuserAndCategory(Quser quser, String category);
	/**
	 * Takes the Quser as well as the id, so the single-row lookup is scoped to that user.
	 */
	StartableActivityView queryByQuserAndId(Quser quser, Long id);
}
