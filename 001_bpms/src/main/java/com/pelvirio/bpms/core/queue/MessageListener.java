/*
 * Receives the messages of the single queue that getQueueName names.
 */
package com.pelvirio.bpms.core.queue;

import java.util.Map;

public interface MessageListener {

	String getQueueName();

	void onMessage(Map<String, String> message);
}
