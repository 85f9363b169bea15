/*
 * Entity lifecycle callbacks, invoked by GenericEntityEventHandler on each registered observer.
 */
package com.pelvirio.bpms.core.model.observer;

public interface Observer<T> {
	
    public void afterCommit(T subject);
    
    public void beforeRemove(T subject);
    
    public void afterMerge(T subject);
    
    public void afterPersist(T subject);
    
}
