/*
 * Extends Spring's bundle message source so bundles load through the injected
 * ResourceBundleControl and messages without arguments still pass through MessageFormat.
 */
package com.pelvirio.bpms.spring;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;

public class ResourceBundleMessageSource extends
		org.springframework.context.support.ResourceBundleMessageSource {

	@Autowired
	private ResourceBundleControl control;

	@Override
	protected ResourceBundle getResourceBundle(String basename, Locale locale) {
		return ResourceBundle.getBundle(basename, locale, getBundleClassLoader(), control);
	}

	@Override
	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		MessageFormat messageFormat = resolveCode(code, locale);
		if (messageFormat != null) {
			// MessageFormat is not thread-safe and the instance may be shared; formatting with no
			// arguments still applies quoting, so It''s becomes It's.
			synchronized (messageFormat) {
				return messageFormat.format(new Object[0]);
			}
		}
		return null;
	}
}
