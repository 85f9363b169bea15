/*
 * Registry of event handlers kept by bean name. AbstractEventHandler fills it at startup with
 * names only. getHandler resolves each name from the Spring context on first use and caches the
 * bean. It returns the first handler that accepts the event, or else the nullEventHandler bean.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.model.Event;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class EventManager {

	/**
	 * A null value means the name is registered but its bean has not been fetched yet.
	 */
	private HashMap<String, EventHandler> handlers = new HashMap<String, EventHandler>();

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	@Qualifier("nullEventHandler")
	private EventHandler nullEventHandler;

	public EventHandler getHandler(Event event) {
		// HashMap iteration order is unspecified, so if two handlers accept one event, which one
		// is returned is not fixed.
		for (String handlerBeanName : handlers.keySet()) {
			EventHandler handler = handlers.get(handlerBeanName);
			if (handler == null) {
				handler = applicationContext.getBean(handlerBeanName, EventHandler.class);
				if (handler != null) {
					handlers.put(handlerBeanName, handler);
				} else {
					handlers.remove(handlerBeanName);
				}
			}
			if (handler != null && handler.isAcceptable(event)) {
				return handler;
			}
		}
		return nullEventHandler;
	}

	public void addEventHandler(String handlerBeanName) {
		handlers.put(handlerBeanName, null);
	}
}
