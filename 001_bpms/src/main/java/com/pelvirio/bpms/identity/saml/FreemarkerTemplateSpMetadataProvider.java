/*
 * Renders this application's own service-provider metadata, passing the template only the context
 * path as "contextRoot". The same context path is also the metadata identifier, so the identifier
 * differs per deployment.
 */
package com.pelvirio.bpms.identity.saml;

import com.google.inject.internal.Maps;
import com.pelvirio.bpms.core.QbpmConfiguration;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * SP 側のプロバイダ
 * 
 */
public class FreemarkerTemplateSpMetadataProvider extends
		AbstractFreemarkerTemplateMetadataProvider {

	@Autowired
	private QbpmConfiguration qbpmConfiguration;

	@Override
	protected String getMetadataIdentifier() {
		return qbpmConfiguration.getContextPath();
	}

	@Override
	protected Map<String, Object> buildArguments() {
		Map<String, Object> arguments = Maps.newHashMap();
		arguments.put("contextRoot", qbpmConfiguration.getContextPath());
		return arguments;
	}

}
