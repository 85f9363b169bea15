/*
 * Base dispatcher for entity lifecycle events, with the entity type fixed by the subclass
 * constructor. Each of the four methods logs the event with the entity's simple class name, then
 * forwards the subject to every registered Observer. An exception from one observer propagates and
 * leaves later observers uncalled.
 */
package com.pelvirio.bpms.core.model.observer;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenericEntityEventHandler<T> {
	
	private final static Logger log = LoggerFactory.getLogger(GenericEntityEventHandler.class);
	
	private Class<T> entityClass;
	
	public GenericEntityEventHandler(Class<T> entityClass) {
		this.entityClass = entityClass;
	}
	
	protected Class<T> getEntityClass() {
		return entityClass;
	}

	/**
	 * Package-private copy-on-write set, so registrations made during a dispatch take effect only
	 * on the next one, and duplicates are dropped.
	 */
	Set<Observer<T>> observers = new CopyOnWriteArraySet<>();
	
	public void addObserver(Observer<T> observer) {
        observers.add(observer);
    }
 
    public void removeObserver(Observer<T> observer) {
        observers.remove(observer);
    }
    
    public void afterCommit(T subject) {
    	log.info("afterCommit():" + entityClass.getSimpleName());
    	for (Observer<T> observer : observers) {
            observer.afterCommit(subject);
        }
    }
    
    public void beforeRemove(T subject) {
    	log.info("beforeRemove():" + entityClass.getSimpleName());
    	for (Observer<T> observer : observers) {
            observer.beforeRemove(subject);
        }
    }
    
    public void afterMerge(T subject) {
    	log.info("afterMerge():" + entityClass.getSimpleName());
    	for (Observer<T> observer : observers) {
            observer.afterMerge(subject);
        }
    }
    
    public void afterPersist(T subject) {
    	log.info("afterPersist():" + entityClass.getSimpleName());
    	for (Observer<T> observer : observers) {
            observer.afterPersist(subject);
        }
    }
    
}
