/*
 * Sets the qbpms.home system property from the injected value when it is not already set, so an
 * existing JVM setting wins. Highest precedence makes it run before other PriorityOrdered
 * post-processors.
 */
package com.pelvirio.bpms.spring;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;

public class QbpmBeanFactoryPostProcessor implements BeanFactoryPostProcessor, PriorityOrdered {

	private String qbpmsHome;

	public void setQbpmsHome(String qbpmsHome) {
		this.qbpmsHome = qbpmsHome;
	}

	@Override
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

		// システムプロパティが設定されていなければ、それを設定する

		String syspropertyHome = System.getProperty("qbpms.home");

		if (syspropertyHome == null) {
			// qbpmsHome must be set in this case, since System.setProperty rejects a null value.
			System.setProperty("qbpms.home", qbpmsHome);
		}

	}

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
