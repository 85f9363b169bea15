/*
 * Servlet context listener that gives the qbpms.home system property a default when the JVM was
 * started without one, leaving an explicit value untouched.
 */
package com.pelvirio.bpms.web;

import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.commons.lang.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QbpmInitializationListener implements ServletContextListener {
	
	private static final Log log = LogFactory.getLog(QbpmInitializationListener.class);

	/**
	 * Nothing to undo on shutdown; the property stays set for the JVM.
	 */
	public void contextDestroyed(ServletContextEvent sce) {
	}

	public void contextInitialized(ServletContextEvent sce) {
		Properties props = System.getProperties();
		String homeDir = props.getProperty("qbpms.home");
		if (homeDir == null) {
			props.setProperty("qbpms.home", getDefaultHomeDir());
		}
	}
	
	private String getDefaultHomeDir(){
		// Default home is C:\QBPMS on Windows and /var/local/qbpms on every other OS.
		if(SystemUtils.IS_OS_WINDOWS) {
			return "C:\\QBPMS";
		}
		return "/var/local/qbpms";
	}
}
