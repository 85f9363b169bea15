/*
 * Quartz-backed queue sender that can list the triggers stored for one queue.
 */
package com.pelvirio.bpms.core.queue;

import java.util.List;

import org.quartz.Trigger;

public interface AsyncQuartzQueueSender extends QueueSender {

	List<Trigger> findTriggersOnQueue(String queueName);

}
