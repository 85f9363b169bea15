/*
 * Calls onMessage in the caller's thread before returning, and a queue with no listener drops the
 * message without error.
 */
package com.pelvirio.bpms.core.queue;

import java.util.Map;

/* Delivers messages synchronously to the registered listener. */
public class SimpleQueueSender extends AbstractQueueSender {

	@Override
	public void sendMessage(String queueName, Map<String, String> message) {
		MessageListener messageListener = getMessageLisetener(queueName);
		if (messageListener != null) {
			messageListener.onMessage(message);
		}
	}
}
