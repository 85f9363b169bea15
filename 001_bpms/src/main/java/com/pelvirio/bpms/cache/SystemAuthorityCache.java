/*
 * Spring singleton cache mapping a Long key to a list of SystemAuthority entries. At startup it
 * binds to its named Ehcache store and subscribes to four event handlers: users, groups, system
 * authorities and memberships. A committed change to any of them empties the whole cache, so later
 * lookups reload the current authorities.
 */
package com.pelvirio.bpms.cache;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.model.observer.AbstractObserver;
import com.pelvirio.bpms.core.model.observer.MembershipEventHandler;
import com.pelvirio.bpms.core.model.observer.QgroupEventHandler;
import com.pelvirio.bpms.core.model.observer.QuserEventHandler;
import com.pelvirio.bpms.core.model.observer.SystemAuthorityEventHandler;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * システム権限のキャッシュ
 *
 *
 */
@Component("systemAuthorityCache")
@Scope("singleton")
public class SystemAuthorityCache extends GenericCache<Long, List<SystemAuthority>> implements InitializingBean {

	/**
	 * The concrete handler types let these be injected by type, with no qualifier needed.
	 */
	@Autowired
	private QuserEventHandler quserEventHandler;

	@Autowired
	private QgroupEventHandler qgroupEventHandler;

	@Autowired
	private MembershipEventHandler membershipEventHandler;
	
	@Autowired
	private SystemAuthorityEventHandler systemAuthorityEventHandler;

	@Override
	public void afterPropertiesSet() throws Exception {
		String cacheName = getClass().getSimpleName();
		setup(cacheName);
		
		// Subscribed only after setup, so clear never runs before the cache is bound.
		quserEventHandler.addObserver(new GenericObserver<Quser>());
		qgroupEventHandler.addObserver(new GenericObserver<Qgroup>());
		systemAuthorityEventHandler.addObserver(new GenericObserver<SystemAuthority>());
		membershipEventHandler.addObserver(new GenericObserver<Membership>());
	}


	/**
	 * Clears every key, not one entry, because a single user, group or membership change can alter
	 * the authorities stored under several keys.
	 */
	public class GenericObserver<T> extends AbstractObserver<T> {
		@Override
		public void afterCommit(T target) {
			SystemAuthorityCache.this.clear();
		}
	}
}
