package com.pelvirio.bpms.core.queue;

/**
 * Queue names passed to QueueSender.sendMessage and matched against MessageListener.getQueueName.
 */
public interface Queue {

	/** Queue name for token execution messages. */
	public static final String TOKEN_EXECUTING = "TOKEN_EXECUTING";

	/** Queue name for instance start messages. */
	public static final String EVENT_INSTANCE_START = "EVENT_INSTANCE_START";

	/** Queue name for instance finish messages. */
	public static final String EVENT_INSTANCE_FINISH = "EVENT_INSTANCE_FINISH";
}
