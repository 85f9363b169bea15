/*
 * Spring component that broadcasts work item lifecycle steps to each registered WorkitemObserver:
 * offer, allocate, auto-allocate, start and finish. Each method logs its step name, then calls the
 * matching observer method on each observer in turn. An exception from one observer propagates to
 * the caller and leaves later observers uncalled.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.Workitem;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 
 * Workitem EventHandler
 * 
 */
@Component
public class WorkitemEventHandler {

	private final static Logger log = LoggerFactory.getLogger(WorkitemEventHandler.class);
		
	/**
	 * Copy-on-write, so observers may register or unregister while a notification runs without a
	 * ConcurrentModificationException, and the loop sees the set as it was when iteration began.
	 */
	private Set<WorkitemObserver> observers = new CopyOnWriteArraySet<WorkitemObserver>();
 
	public void addObserver(WorkitemObserver observer) {
        observers.add(observer);
    }
 
    public void removeObserver(WorkitemObserver observer) {
        observers.remove(observer);
    }
    
    public void onOffer(Workitem workitem) {
    	log.info("onOffer()");
    	for (WorkitemObserver observer : observers) {
            observer.onOffer(workitem);
        }
    }
    
    public void onAllocate(Workitem workitem) {
    	log.info("onAllocate()");
    	for (WorkitemObserver observer : observers) {
            observer.onAllocate(workitem);
        }
    }
    
    public void onAutoAllocate(Workitem workitem) {
    	log.info("onAutoAllocate()");
    	for (WorkitemObserver observer : observers) {
            observer.onAutoAllocate(workitem);
        }
    }
    
    public void onStart(Workitem workitem) { 
    	log.info("onStart()");
    	for (WorkitemObserver observer : observers) {
            observer.onStart(workitem);
        }
    }
    
    public void onFinish(Workitem workitem) {
    	log.info("onFinish()");
    	for (WorkitemObserver observer : observers) {
            observer.onFinish(workitem);
        }
    }  
    

    
	
}
