/*
 * Base class for event handlers that registers each Spring bean with EventManager under its bean
 * name once injection is done, so the manager can fetch the bean later. Subclasses supply execute
 * and isAcceptable. getActiveProperties gives them the selected properties of the process model
 * behind an event instance.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.PropertiesMap;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractEventHandler implements EventHandler, InitializingBean, BeanNameAware {
	private static final Logger log = LoggerFactory.getLogger(AbstractEventHandler.class);

	@Autowired
	private EventManager eventManager;

	private String beanName;

	public abstract void execute(EventInstance eventInstance);

	public abstract boolean isAcceptable(Event event);

	@Override
	public void setBeanName(String name) {
		beanName = name;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		eventManager.addEventHandler(beanName);
	}

	/**
	 * Falls back to a new empty map when the model has no properties or when reading them throws
	 * ParseException.
	 */
	protected Map<String, String> getActiveProperties(EventInstance ei) {

		try {
			PropertiesMap m = ei.getProcessInstance().getProcessModel().getProperties();
			if (m != null) {
				return m.getSelected();
			}

		} catch (ParseException e) {
			log.error("parsing properties xml failed.", e);
			e.printStackTrace();
		}

		return new HashMap<String, String>();

	}

}
