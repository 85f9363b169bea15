/*
 * Spring component that fans out EventInstance start and finish notifications to each registered
 * EventInstanceObserver. Each method logs once, then calls observers in the set's iteration order.
 * An exception from one observer propagates to the caller and skips the rest.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.EventInstance;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 
 * EventInstance EventHandler
 * 
 */
@Component
public class EventInstanceEventHandler {

	private final static Logger log = LoggerFactory.getLogger(EventInstanceEventHandler.class);
	
	/**
	 * Copy-on-write set, so adding or removing observers during a dispatch does not disturb the
	 * running loop, and duplicates are ignored.
	 */
	private Set<EventInstanceObserver> observers = new CopyOnWriteArraySet<EventInstanceObserver>();
	
	public void addObserver(EventInstanceObserver observer) {
        observers.add(observer);
    }
 
    public void removeObserver(EventInstanceObserver observer) {
        observers.remove(observer);
    }
    
    public void onStart(EventInstance ei) {
    	log.info("onStart()");
    	for (EventInstanceObserver observer : observers) {
            observer.onStart(ei);
        }
    }
    
    public void onFinish(EventInstance ei) {
    	log.info("onFinish()");
    	for (EventInstanceObserver observer : observers) {
            observer.onFinish(ei);
        }
    }
    
    
}
