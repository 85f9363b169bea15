/*
 * Declares WorkitemView reads for one user's offered and allocated items, each paired with a Long
 * count. It also declares a finder over a collection of ProcessModelInfo and a count of ended
 * items within an end-time window.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;

public interface WorkitemViewDao extends GenericJpaDao<WorkitemView, Long> {
	WorkitemView queryById(Long id);
	List<WorkitemView> findOfferedByQuser(Quser offeredQuser);
	List<WorkitemView> findOfferedByQuserAndOfferDatetime(Quser offeredQuser, Timestamp offerDatetime);
	Long queryCountOfferedByQuser(Quser offeredQuser);

	List<WorkitemView> findAllocatedByQuserId(Long allocatedQuserId);
	Long queryCountAllocatedByQuserId(Long allocatedQuserId);
	
	List<WorkitemView> findNoOfferedAllocated(Collection<ProcessModelInfo> processModelInfoCollection);
	
	/**
	 * The end-datetime bounds are Integers, not Timestamps like the offer lookup, so callers must
	 * pass the window in that integer form.
	 */
	Long queryCountEndedByQuserIdAndEndDatetime(Long quserId, Integer endDatetimeStart, Integer endDatetimeEnd);
}
