/*
 * Contract for reading and replacing the single default IdP metadata record.
 */
package com.pelvirio.bpms.identity.saml;

import com.pelvirio.bpms.core.model.SamlMetadata;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;

public interface SamlMetadataConfigurationService {
	public SamlMetadata getDefaultMetadata();
	/**
	 * Stores the settings as the default record and registers or removes the IdP according to
	 * enable.
	 */
	public void update(String entityId, String ssoUrl, String logoutUrl, String certificate, boolean enable)
	        throws MetadataProviderException;
	/**
	 * SAMLログインが有効であるかを返す。
	 */
	public boolean isEnabled();
}
