/*
 * Sends string maps to named queues and keeps the listener registered for each queue name.
 */
package com.pelvirio.bpms.core.queue;

import java.util.Map;

public interface QueueSender {

	void sendMessage(String queueName, Map<String, String> message);

	public void setMessageListener(MessageListener listener);

	public MessageListener getMessageLisetener(String queueName);

}
