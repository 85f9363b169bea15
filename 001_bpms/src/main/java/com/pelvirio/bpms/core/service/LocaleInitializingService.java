/*
 * Supplies the application locale, falling back to Locale.ROOT when none was set before
 * initialization, and registers a Struts dispatcher listener that makes that locale the
 * dispatcher's default when the dispatcher initializes.
 */
package com.pelvirio.bpms.core.service;

import java.util.Locale;

import org.apache.struts2.dispatcher.Dispatcher;
import org.apache.struts2.dispatcher.DispatcherListener;
import org.springframework.beans.factory.InitializingBean;

public class LocaleInitializingService implements InitializingBean {

	private Locale locale = null;

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public Locale getLocale() {
		return locale;
	}

	@Override
	public void afterPropertiesSet() {
		if (locale == null)
			locale = Locale.ROOT;
		
		Dispatcher.addDispatcherListener(new DispatcherListener() {
			@Override
			public void dispatcherInitialized(Dispatcher du) {
				du.setDefaultLocale(locale.toString());
			}

			@Override
			public void dispatcherDestroyed(Dispatcher du) {
				// do nothing
			}
		});
	}

}
