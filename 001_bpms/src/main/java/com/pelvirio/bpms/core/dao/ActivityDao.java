/*
 * Extends GenericJpaDao for Activity entities and adds one list query on top of the inherited
 * operations.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface ActivityDao extends GenericJpaDao<Activity, Long> {
	
	/**
	 * 開始可能な Activity のリストを戻す。
	 */
    List<Activity> findStartable();

}
