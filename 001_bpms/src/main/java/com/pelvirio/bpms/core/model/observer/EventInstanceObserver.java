/*
 * Callbacks invoked by EventInstanceEventHandler when an EventInstance starts or finishes.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.EventInstance;

public interface EventInstanceObserver {
	
    public void onStart(EventInstance ei);
    
    public void onFinish(EventInstance ei);
    
}
