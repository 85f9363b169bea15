/*
 * A Spring factory bean that hands out the QbpmContext held in QbpmConfiguration's ThreadLocal.
 * Field initialization captures that context on the thread that constructs the factory.
 * afterPropertiesSet attaches the injected ApplicationContext to it and stores it back for the
 * current thread. isSingleton returns false, so Spring calls getObject on each lookup, yet every
 * call returns the same captured instance.
 */
package com.pelvirio.bpms.core;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class QbpmContextFactoryBean implements FactoryBean, InitializingBean, ApplicationContextAware {
	
	private QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
	private ApplicationContext applicationContext;

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	@Override
	public Object getObject() throws Exception {
		return context;
	}
	
	@Override
	public Class getObjectType() {
		return QbpmContext.class;
	}

	@Override
	public boolean isSingleton() {
		return false;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		context.setApplicationContext(applicationContext);
		QbpmConfiguration.setCurrentQbpmContext(context);
	}
}
