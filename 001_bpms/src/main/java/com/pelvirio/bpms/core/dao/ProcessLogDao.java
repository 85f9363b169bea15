package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessLog;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.Date;
import java.util.List;

public interface ProcessLogDao extends GenericJpaDao<ProcessLog, Long> {

	/**
	 * The unpaged form of pageFindAllSorted; queryCountAll gives the total needed to size pages.
	 */
	List<ProcessLog> findAllSorted();

	/**
	 * 
	 * @param offset
	 * @param limit
	 */
	List<ProcessLog> pageFindAllSorted(int offset, int limit);
	
	Long queryCountAll();

	/**
	 * Primitive, so callers may cast the count to int.
	 */
	long queryCountByDateRange(Date fromDate, Date toDate);
	List<ProcessLog> findByDateRange(Date fromDate, Date toDate);
}
