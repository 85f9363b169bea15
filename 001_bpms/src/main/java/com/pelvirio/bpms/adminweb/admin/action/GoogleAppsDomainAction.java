/*
 * Admin page for the Google Apps domain, its OAuth consumer secret and the switch that turns off
 * password login; it is allowed for the SaaS and Customized editions. view() loads the two strings
 * from system metadata and the switch from AuthenticationConfigurationService. update() writes the
 * bound form values back the same way and adds a message that depends on whether a domain is now
 * set. getContextPath gives the view the configured context path.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.identity.service.AuthenticationConfigurationService;
import com.pelvirio.bpms.userweb.filter.EditionInterceptor;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("admin-googleAppsDomainAction")
@Scope("request")
@EditionInterceptor.EditionAccess(allow = { QbpmConfiguration.Edition.SaaS,
		QbpmConfiguration.Edition.Customized })
public class GoogleAppsDomainAction extends ActionSupport {

	@Autowired
	private AdminQbpmContext adminQbpmContext;
	@Autowired
	private QbpmConfiguration qbpmConfiguration;
	@Autowired
	private AuthenticationConfigurationService authenticationConfigurationService;

	private String domain;
	private String oAuthConsumerSecret;
	// Bound from the form. When the setter is not called, this keeps the boolean default of false.
	private boolean disablePasswordAuthentication;

	public String view() {
		domain = adminQbpmContext.getSystemMetadataString("google_apps_domain");
		oAuthConsumerSecret = adminQbpmContext
				.getSystemMetadataString("google_apps_oauth_consumer_secret");
		disablePasswordAuthentication = authenticationConfigurationService
				.isPasswordAuthenticationDisabled();
		return SUCCESS;
	}

	public String update() {
		// Both strings are trimmed before they are stored, so the check below sees the trimmed
		// domain. A domain of only spaces is stored as empty and reported as unset.
		domain = domain.trim();
		adminQbpmContext.setSystemMetadata("google_apps_domain", domain);
		oAuthConsumerSecret = oAuthConsumerSecret.trim();
		adminQbpmContext.setSystemMetadata("google_apps_oauth_consumer_secret",
				oAuthConsumerSecret);
		// The password switch is saved whatever the domain value is.
		authenticationConfigurationService
				.setPasswordAuthenticationConfiguration(disablePasswordAuthentication);
		if (domain.length() > 0) {
			addMessage(getText("message.admin.GoogleAppsDomain.view.set"));
		} else {
			addMessage(getText("message.admin.GoogleAppsDomain.view.unset"));
		}

		return SUCCESS;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getOAuthConsumerSecret() {
		return oAuthConsumerSecret;
	}

	public void setOAuthConsumerSecret(String oAuthConsumerSecret) {
		this.oAuthConsumerSecret = oAuthConsumerSecret;
	}

	public String getContextPath() {
		return qbpmConfiguration.getContextPath();
	}

	public void setDisablePasswordAuthentication(
			boolean disablePasswordAuthentication) {
		this.disablePasswordAuthentication = disablePasswordAuthentication;
	}

	public boolean isDisablePasswordAuthentication() {
		return disablePasswordAuthentication;
	}
}
