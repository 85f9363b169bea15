package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.DbFile;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface DbFileDao extends GenericJpaDao<DbFile, Long> {

	/**
	 * The argument is named fileSpecifyKey, while the method name calls it the name.
	 */
	DbFile queryByName(String fileSpecifyKey);
	
	/**
	 * Returns a boxed Long count, so existence can be checked without loading the DbFile.
	 */
	Long queryCountByName(String fileSpecifyKey);
	
	/**
	 * Returns names only, as Strings, not DbFile entities.
	 */
	List<String> queryListName();

}
