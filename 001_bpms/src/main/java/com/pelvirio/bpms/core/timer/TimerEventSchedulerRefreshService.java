/*
 * Marker interface with no methods, implemented by the startup refresh service.
 */
package com.pelvirio.bpms.core.timer;

public interface TimerEventSchedulerRefreshService {
	
}
