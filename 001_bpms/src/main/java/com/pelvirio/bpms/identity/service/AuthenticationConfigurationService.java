/*
 * Holds the switch that turns password login off. It is persisted as system metadata
 * "deny_password_login", with "1" meaning disabled and "0" meaning enabled. The in-memory flag is
 * loaded once at startup and updated on each set call. A change made directly to the stored value
 * is therefore not reflected here until the bean is created again.
 */
package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.service.MetadataService;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
* A service that changes the user authentication settings
*
*/
@Component
public class AuthenticationConfigurationService implements InitializingBean {

	private boolean passwordAuthenticationDisabled ;

	@Autowired
	private MetadataService metadataService;

	public void setPasswordAuthenticationConfiguration(
			boolean passwordAuthenticationDisabled) {
		// Storage is written before the field. If setSystemMetadata throws, the flag keeps its old
		// value.
		metadataService.setSystemMetadata("deny_password_login", passwordAuthenticationDisabled ? "1" : "0");
		this.passwordAuthenticationDisabled = passwordAuthenticationDisabled;
	}

	public boolean isPasswordAuthenticationDisabled() {
		return passwordAuthenticationDisabled;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		final String config = metadataService.getSystemMetadataString("deny_password_login");
		// Any stored value other than "1", including no value, leaves the flag at its default of
		// false.
		if ("1".equals(config)) {
			this.passwordAuthenticationDisabled = true;
		}
	}
}
