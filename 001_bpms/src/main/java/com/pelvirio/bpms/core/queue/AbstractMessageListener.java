/*
 * On Spring initialization, registers the listener with every QueueSender bean in the context
 * under its own queue name. Listeners that share a queue name replace each other, so in each
 * sender the last one initialized wins.
 */
package com.pelvirio.bpms.core.queue;

import java.util.Map;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public abstract class AbstractMessageListener implements MessageListener, InitializingBean {

	@Autowired
	private ApplicationContext applicationContext;

	public void afterPropertiesSet() throws Exception {
		Map<String, QueueSender> senders = applicationContext.getBeansOfType(QueueSender.class);
		for (QueueSender sender : senders.values()) {
			sender.setMessageListener(this);
		}
	}
}
