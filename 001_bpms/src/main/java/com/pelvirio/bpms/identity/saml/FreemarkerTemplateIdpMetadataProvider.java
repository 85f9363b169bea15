/*
 * Renders identity-provider metadata. The template receives the certificate, entity ID, SSO URL
 * and logout URL from the SamlMetadata given through the setter, plus a logout-response URL built
 * from this application's context path. The metadata identifier is the fixed string "defaultidp".
 */
package com.pelvirio.bpms.identity.saml;

import com.google.inject.internal.Maps;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.SamlMetadata;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 *
 * IdP 側のプロバイダ
 */
public class FreemarkerTemplateIdpMetadataProvider extends
		AbstractFreemarkerTemplateMetadataProvider {

	@Autowired
	private QbpmConfiguration qbpmConfiguration;
	/**
	 * Must be set before the first fetch, because buildArguments dereferences it without a check.
	 */
	private SamlMetadata idpMetadataConfiguration;

	protected String getMetadataIdentifier() {
		return "defaultidp";
	}

	@Override
	protected Map<String, Object> buildArguments() {
		Map<String, Object> arguments = Maps.newHashMap();
		arguments.put("certificate", idpMetadataConfiguration.getCertificate());
		arguments.put("logoutUrl", idpMetadataConfiguration.getLogoutUrl());
		arguments.put("entityId", idpMetadataConfiguration.getEntityId());
		arguments.put("ssoUrl", idpMetadataConfiguration.getSsoUrl());
		// No separator is added. A context path of "/bpms/" yields "/bpms/Login_logout", while
		// "/bpms" would yield "/bpmsLogin_logout".
		String logoutResponseUrl = qbpmConfiguration.getContextPath() + "Login_logout";
		arguments.put("logoutResponseUrl", logoutResponseUrl);
		return arguments;
	}

	public void setIdpMetadataConfiguration(
			SamlMetadata idpMetadataConfiguration) {
		this.idpMetadataConfiguration = idpMetadataConfiguration;
	}
}
