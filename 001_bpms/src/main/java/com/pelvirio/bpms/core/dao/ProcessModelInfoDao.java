/*
 * Extends GenericJpaDao for ProcessModelInfo. It has list queries by initial user id, by Quser id
 * optionally with a category, by one or several ProcessAuthority.Type values for a Quser, by name,
 * by category, by user id, and two parameterless ones. It also has category string lists and a
 * total count.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.EnumSet;
import java.util.List;

public interface ProcessModelInfoDao extends
		GenericJpaDao<ProcessModelInfo, Long> {

	List<ProcessModelInfo> findByInitQuserId(Long initialUserId);

	List<ProcessModelInfo> findInvolved(Long quserId);

	List<ProcessModelInfo> findInvolvedByCategory(Long quserId,String category);

	List<ProcessModelInfo> findByAuthorityTypeAndQuser(ProcessAuthority.Type authorityType,
			Quser quser);

	/**
	 * Takes an EnumSet so several authority types can be matched in one call, where the previous
	 * method takes only one.
	 */
	List<ProcessModelInfo> findByAuthorityTypesAndQuser(
		EnumSet<ProcessAuthority.Type> authorizedProcessAuthorityTypes, Quser quser);

	List<ProcessModelInfo> findByName(String qWildcard);

	List<ProcessModelInfo> findByCreatedVersion();

	List<ProcessModelInfo> findByState();

	List<ProcessModelInfo> findByUserAndStar(final Long userId);

	List<ProcessModelInfo> findByCategory(String categoryName);

	List<String> queryListCategories();

	List<String> queryListStartableCategories(Quser viewer);

	Long queryCountAll();

}
