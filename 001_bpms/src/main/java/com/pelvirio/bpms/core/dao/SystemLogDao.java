/*
 * Declares SystemLog access: a sorted full list and its offset/limit page, the oldest entry, a
 * total count, and a list and count over a from/to date range.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.SystemLog;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.Date;
import java.util.List;

public interface SystemLogDao extends GenericJpaDao<SystemLog, Long> {
	List<SystemLog> findAllSorted();
	List<SystemLog> pageFindAllSorted(int offset, int limit);
	
	SystemLog queryOldest();
	Long queryCountAll();

	/**
	 * Primitive, so callers may cast the count to int.
	 */
	long queryCountByDateRange(Date fromDate, Date toDate);
	/**
	 * Takes the same from/to pair as the count above, so one range serves both calls.
	 */
	List<SystemLog> findByDateRange(Date fromDate, Date toDate);
}
