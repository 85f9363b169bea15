/*
 * Spring singleton cache holding a String for each process model, keyed by the model's Long id. At
 * startup it binds to its named Ehcache store and registers an observer on the process model event
 * handler. After a model is committed, its entry is evicted so the next read rebuilds it.
 */
package com.pelvirio.bpms.cache;

import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelComponent;
import com.pelvirio.bpms.core.model.observer.AbstractObserver;
import com.pelvirio.bpms.core.model.observer.GenericEntityEventHandler;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 
 * procsess model用のキャッシュ
 *
 */
@Component("processModelXmlCache")
@Scope("singleton")
public class ProcessModelXmlCache extends GenericCache<Long, String> implements InitializingBean {
	
	@Autowired
	@Qualifier("processModelEventHandler")
	private GenericEntityEventHandler<ProcessModel> processModelEventHandler;

	public class ProcessModelComponentObserver extends AbstractObserver<ProcessModelComponent> {
		@Override
		public synchronized void afterCommit(ProcessModelComponent processModelComponent) {
			ProcessModel processModel = processModelComponent.getProcessModel();
			
			if (processModel  != null) {
				ProcessModelXmlCache.this.remove(processModel.getId());
			}
		}
	}
	
	public class ProcessModelObserver extends AbstractObserver<ProcessModel> {
		/**
		 * Removes only the committed model's entry, keyed by its id. Synchronized on this observer
		 * instance, so concurrent commits evict one at a time.
		 */
		@Override
		public synchronized void afterCommit(ProcessModel processModel) {
			ProcessModelXmlCache.this.remove(processModel.getId());
		}
	}


	@Override
	public void afterPropertiesSet() throws Exception {
		String cacheName = getClass().getSimpleName();
		setup(cacheName);
		// Attached after setup, so eviction never runs on an unbound cache.
		processModelEventHandler.addObserver(new ProcessModelObserver());
	}

}
