/*
 * Keeps one QbpmContext per thread and offers static access to it, to its ApplicationContext and
 * to the effective locale. Instance fields hold deployment settings that are set as bean
 * properties. The ThreadLocal creates a fresh, empty context the first time each thread asks for
 * one. getApplicationContext and the locale fallback therefore only work on a thread whose context
 * has been given an ApplicationContext. After construction, init publishes the resource host to
 * the servlet context.
 */
package com.pelvirio.bpms.core;

import com.pelvirio.bpms.core.service.LocaleInitializingService;

import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.WebApplicationContext;

public class QbpmConfiguration {
	public enum Edition {
		Download, SaaS, Customized;
	}

	private static final Logger log = LoggerFactory.getLogger(QbpmConfiguration.class);
	/**
	 * 自動的に設定されます。
	 */
	@Autowired
	ApplicationContext applicationContext;

	/**
	 * The constructor is private, so code outside this class cannot create instances with new; the
	 * static accessors are the shared entry point.
	 */
	private QbpmConfiguration() {
	}

	/**
	 * A thread's first get creates a new QbpmContext, which takes the next id from the shared
	 * counter. setCurrentQbpmContext replaces the value for the calling thread only.
	 */
	private static ThreadLocal<QbpmContext> context = new ThreadLocal<QbpmContext>() {
		@Override
		protected synchronized QbpmContext initialValue() {
			return new QbpmContext();
		}
	};

	public static QbpmContext getCurrentQbpmContext() {
		return context.get();
	}

	public static ApplicationContext getApplicationContext() {
		return getCurrentQbpmContext().getApplicationContext();
	}

	public static void setCurrentQbpmContext(QbpmContext aContext) {
		context.set(aContext);
	}

	/**
	 * The authenticated user's locale wins. With no user, the LocaleInitializingService bean is
	 * used, which is reached through the current context's ApplicationContext.
	 */
	public static Locale getLocale() {
		if (getCurrentQbpmContext() != null && getCurrentQbpmContext().getQuser() != null) {
			return getCurrentQbpmContext().getQuser().getLocale();
		}
		return getApplicationContext().getBean(LocaleInitializingService.class).getLocale();
	}

	private boolean showUsefulLinks = true;
	private String databaseType = "";
	private Edition edition = Edition.Download;
	private String profile = "";
	private String contextPath = "";

	/**
	 * An empty string means unset, and init replaces it with the servlet context path.
	 */
	private String resourceHost = "";

	/**
	 * This only acts inside a web application. An empty resourceHost becomes the servlet context
	 * path, for example "/bpms", and a configured value is kept as is. Either way the final value
	 * is logged and stored as the servlet context attribute "resourceHost".
	 */
	@PostConstruct
	public void init() {
		if (applicationContext instanceof WebApplicationContext) {
			ServletContext servletContext = ((WebApplicationContext) applicationContext).getServletContext();
			if ("".equals(resourceHost)) {
				resourceHost = servletContext.getContextPath();
			}
			log.info("resourceHost: " + resourceHost);
			((WebApplicationContext) applicationContext).getServletContext().setAttribute("resourceHost", resourceHost);
		}
	}

	public boolean isShowUsefulLinks() {
		return showUsefulLinks;
	}

	public void setShowUsefulLinks(boolean showUsefulLinks) {
		this.showUsefulLinks = showUsefulLinks;
	}

	public String getDatabaseType() {
		return databaseType;
	}

	public void setDatabaseType(String databaseType) {
		this.databaseType = databaseType;
	}

	public Edition getEdition() {
		return edition;
	}

	public void setEdition(Edition edition) {
		this.edition = edition;
	}

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	public void setResourceHost(String resourceHost) {
		this.resourceHost = resourceHost;
	}

	public String getResourceHost() {
		return resourceHost;
	}
}
