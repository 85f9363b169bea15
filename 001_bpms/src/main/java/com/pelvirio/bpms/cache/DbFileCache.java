/*
 * Spring singleton cache of DbFile objects. On startup it binds to its named Ehcache store and
 * registers an observer that evicts a file after any committed change to it. Stored values are
 * fresh copies rather than the caller's instances.
 */
package com.pelvirio.bpms.cache;

import com.pelvirio.bpms.core.model.DbFile;
import com.pelvirio.bpms.core.model.observer.AbstractObserver;
import com.pelvirio.bpms.core.model.observer.GenericEntityEventHandler;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("dbFileCache")
@Scope("singleton")
public class DbFileCache extends GenericCache<String, DbFile> implements InitializingBean {

	@Autowired
	@Qualifier("dbFileEventHandler")
	private GenericEntityEventHandler<DbFile> dbFileEventHandler;

	public class DbFileObserver extends AbstractObserver<DbFile> {
		@Override
		public void afterCommit(DbFile dbFile) {
			// Evicts by file name, so this only hits entries whose cache key equals the name; put
			// does not check that the key matches.
			DbFileCache.this.remove(dbFile.getName());
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		String cacheName = getClass().getSimpleName();
		setup(cacheName);
		// Registered after setup, so an eviction never runs before the cache exists.
		dbFileEventHandler.addObserver(new DbFileObserver());
	}
	
	@Override
	public void put(String key, DbFile value)  {
		// cache a detached copy instead of the given instance
		DbFile flushed = new DbFile();
		flushed.setId(value.getId());
		flushed.setContentType(value.getContentType());
		flushed.setName(value.getName());
		flushed.setUpdateTime(value.getUpdateTime());
		flushed.setSize(value.getSize());

		flushed.setData(value.getData());
		super.put(key, flushed);
	}
}
