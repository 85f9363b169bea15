/*
 * Declares access to Star entities, whose keys are Strings, so lookups and removals match on id
 * patterns, id collections, or object classes with an object id.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Star;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface StarDao extends GenericJpaDao<Star, String> {
	/**
	 * Both user-id finders are marked deprecated, so new callers should use the id-based finders.
	 */
	@Deprecated
	List<Star> findByUserId(Long userId);

	@Deprecated
	List<Star> findByUserIdAndObjectClass(Long userId, String objectClass);

	List<Star> findByIdLike(String idLike);
	List<Star> findByIds(Collection<String> starIds);

	Integer removeByIdLike(String idLike);
	Integer removeByObjectClassesAndObjectId(Set<String> objectClasses, Long objectId);

	/**
	 * Workitem removals take a set of workitem type strings, scoped to one process model info id
	 * or one process instance id.
	 */
	Integer removeWorkitemByProcessModelInfoId(Set<String> workitemTypes, Long processModelInfoId);
	Integer removeWorkitemByProcessInstanceId(Set<String> workitemTypes, Long processInstanceId);
}
