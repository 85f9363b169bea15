/*
 * Typed wrapper over a named Ehcache store. Subclasses call setup once with a cache name, then use
 * get, put, remove, getKeys and clear. Every get counts toward periodic statistics logging.
 */
package com.pelvirio.bpms.cache;

import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericCache<K, V> {
	private static final Logger log = LoggerFactory.getLogger(GenericCache.class);
	private Cache cache;
	private long refCount = 0;
	private static final int LOG_INTERVAL = 100;
	 
	@SuppressWarnings("unchecked")
	public V get(K key) {
		Element element = cache.get(key);
		// Counts every lookup, hit or miss, so statistics are logged on the 100th, 200th and later
		// calls.
		if ((++refCount % LOG_INTERVAL) == 0) {
			logStat();
		}
		if (element == null) {
			return null;
		}  
		return (V) element.getValue();
	}
	
	public void put(K key, V value) {
		cache.put(new Element(key, value));
	}
	
	public void remove(K key) {
		cache.remove(key);
	}
	
	@SuppressWarnings("unchecked")
	public List<K> getKeys() {
		// Ehcache returns only keys whose elements have not expired.
		return (List<K>)cache.getKeysWithExpiryCheck();
	}
	
	private CacheManager getManager() {
		return CacheManager.getInstance();
	}
	
	/**
	 * Must run before any other method, because they all use cache. A name with no registered
	 * cache is added to the CacheManager singleton with its default configuration.
	 */
	protected void setup(String cacheName) {
		cache = getManager().getCache(cacheName);
		if (cache == null) {
			log.info ("cache named '" + cacheName +  "' is not registered. using default");
			getManager().addCache(cacheName);
			cache = getManager().getCache(cacheName);
		}
	}
	
	public void logStat() {
		log.info(cache.toString());
		log.info(cache.getStatistics().toString());
		log.info(String.format("[ inMemorySize=%d diskStoreSize=%d memoryStoreSize=%d ]", 
				                cache.calculateInMemorySize(), 
				                cache.getDiskStoreSize(), 
				                cache.getMemoryStoreSize()));		
	}
	
	public void clear() {
		log.info("clearing cache");
		// Logs statistics after emptying, so the log shows the cleared sizes.
		cache.removeAll();
		logStat();		
	}

}
