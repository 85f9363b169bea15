/*
 * Keeps per-user star records under a composite string key built by generateId from user id,
 * object class and object id, and wraps StarDao lookups, upserts and deletions around that key.
 * Exact lookups rebuild the full key, while the per-user and per-class queries match the key's
 * prefix with a SQL-style % wildcard. The two class sets tell the bulk deletions which object
 * classes belong to process models and which to workitems.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvirio.bpms.core.dao.StarDao;
import com.pelvirio.bpms.core.model.Star;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class StarService {
	private static final Logger log = LoggerFactory.getLogger(StarService.class);
	@Autowired
	private StarDao starDao;

	public static final Set<String> PROCESSMODEL_CLASSES = Sets.newHashSet("pm", "pim-pm", "pe-pm", "admin-pm");
	public static final Set<String> WORKITEM_CLASSES = Sets.newHashSet("workitem", "workitem-unread");

	public Star find(Long quserId, String objectClass, Long objectId) {
		return starDao.find(generateId(quserId, objectClass, objectId));
	}

	@Transactional(readOnly=false)
    public void add(Long quserId, String objectClass, Long objectId, String value) {
		// Acts as an upsert: an existing star with the same key only has its value replaced and
		// merged, so calling add twice for one key never creates a second row.
		Star star = find(quserId, objectClass, objectId);
		if (star == null) {
			star = new Star(generateId(quserId, objectClass, objectId), quserId, objectClass, objectId, value);
			starDao.persist(star);
		} else {
			star.setValue(value);
			starDao.merge(star);
		}
    }

	@Transactional
    public void remove(Long quserId, String objectClass, Long objectId) {
		Star star = find(quserId, objectClass, objectId);
		// Removing a star that does not exist does nothing.
		if (star != null) {
			starDao.remove(star);
		}
    }

	@Transactional
	public List<Star> findByQuserIdAndObjectClass(Long quserId, String objectClass) {
		// Matches by key prefix; user 5 and class pm give the pattern 5:pm:%, and the colon after
		// the class keeps a class that merely starts with pm from matching.
		return starDao.findByIdLike(quserId.toString() + ":" + objectClass + ":%");
	}

	@Transactional
	public List<Star> findByQuserIdAndObjectClassAndObjectIds(Long quserId, String objectClass, Collection<Long> objectIds) {
		List<String> ids = Lists.newArrayList();
		for (Long objectId : objectIds) {
			ids.add(generateId(quserId, objectClass, objectId));
		}
		return starDao.findByIds(ids);
	}

	@Transactional
	public void removeByProcessModelInfoId(long processModelInfoId) {
		starDao.removeByObjectClassesAndObjectId( PROCESSMODEL_CLASSES, processModelInfoId );
		starDao.removeWorkitemByProcessModelInfoId( WORKITEM_CLASSES, processModelInfoId );
	}

	@Transactional
	public void removeByProcessInstanceId(long processInstanceId) {
		starDao.removeWorkitemByProcessInstanceId( WORKITEM_CLASSES, processInstanceId );
	}

	@Transactional
	public void removeByQuserId(long quserId) {
		// The colon after the id keeps user 5 from matching keys that belong to user 50.
		starDao.removeByIdLike( Long.toString(quserId) +":%" );
	}

	public static String generateId(Long userId, String objectClass, Long objectId) {
		// Key format shared by every lookup above; user 5, class pm and object 12 give 5:pm:12.
		return userId + ":" + objectClass + ":" + objectId;
	}

}
