/*
 * Keeps one listener per queue name in a HashMap, so registering another listener for the same
 * name replaces the first, and an unregistered name returns null.
 */
package com.pelvirio.bpms.core.queue;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractQueueSender implements QueueSender {

	private Map<String, MessageListener> listeners = new HashMap<String, MessageListener>();

	public MessageListener getMessageLisetener(String queueName) {
		return listeners.get(queueName);
	}

	public void setMessageListener(MessageListener listener) {
		listeners.put(listener.getQueueName(), listener);
	}
}
