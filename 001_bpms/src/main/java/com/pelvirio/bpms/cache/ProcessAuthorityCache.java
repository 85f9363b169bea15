/*
 * Spring singleton cache mapping a Long key to a list of ProcessAuthority entries. At startup it
 * binds to its named Ehcache store and attaches one observer to each of five entity event
 * handlers: users, groups, process authorities, process model info and memberships. Any committed
 * change to any of these empties the entire cache.
 */
package com.pelvirio.bpms.cache;

import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.observer.AbstractObserver;
import com.pelvirio.bpms.core.model.observer.GenericEntityEventHandler;

import java.util.List;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *
 * 認可設定用のキャッシュ。ユーザー・ロール・グループ・認可設定に変更があったら削除します。
 *
 */
@Component("processAuthorityCache")
@Scope("singleton")
public class ProcessAuthorityCache extends GenericCache<Long, List<ProcessAuthority>> implements InitializingBean {

	@Autowired
	@Qualifier("quserEventHandler")
	private GenericEntityEventHandler<Quser> quserEventHandler;

	@Autowired
	@Qualifier("qgroupEventHandler")
	private GenericEntityEventHandler<Qgroup> qgroupEventHandler;

	@Autowired
	@Qualifier("processAuthorityEventHandler")
	private GenericEntityEventHandler<ProcessAuthority> processAuthorityEventHandler;

	@Autowired
	@Qualifier("processModelInfoEventHandler")
	private GenericEntityEventHandler<ProcessModelInfo> processModelInfoEventHandler;

	@Autowired
	@Qualifier("membershipEventHandler")
	private GenericEntityEventHandler<Membership> membershipEventHandler;

	@Override
	public void afterPropertiesSet() throws Exception {
		// The cache name is the class's simple name, so configuration must use that name.
		String cacheName = getClass().getSimpleName();
		setup(cacheName);
		// Observers are attached only after setup, so a commit cannot reach clear before the cache
		// is bound.
		quserEventHandler.addObserver(new GenericObserver<Quser>());
		qgroupEventHandler.addObserver(new GenericObserver<Qgroup>());
		processAuthorityEventHandler.addObserver(new GenericObserver<ProcessAuthority>());
		processModelInfoEventHandler.addObserver(new GenericObserver<ProcessModelInfo>());
		membershipEventHandler.addObserver(new GenericObserver<Membership>());

	}

	/**
	 * Ignores the changed entity and clears everything, because one change to a user, group or
	 * membership can affect the authority lists stored under many keys.
	 */
	public class GenericObserver<T> extends AbstractObserver<T> {
		@Override
		public void afterCommit(T target) {
			ProcessAuthorityCache.this.clear();
		}
	}

}
