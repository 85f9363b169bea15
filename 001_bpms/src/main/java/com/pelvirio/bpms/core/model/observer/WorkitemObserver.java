/*
 * Callbacks that WorkitemEventHandler invokes, one per work item step, on each registered
 * observer.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.Workitem;

public interface WorkitemObserver {

	void onOffer(Workitem workitem);
	
	void onAllocate(Workitem workitem);
	
	void onAutoAllocate(Workitem workitem);
	
	void onStart(Workitem workitem);
	
	void onFinish(Workitem workitem);
	
	
}
