/*
 * Extends GenericJpaDao for DbFile and adds name-keyed operations: a single record, a boxed Long
 * count, and a list of name strings.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.DbFile;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface DbFileDao extends GenericJpaDao<DbFile, Long> {

	DbFile queryByName(String name);
	
	Long queryCountByName(String name);
	
	List<String> queryListName();

}
