/*
 * Connects Spring Security SAML to the application's user lookup. The NameID value of the accepted
 * credential is used as the username for QbpmsUserDetailsService, and whatever that service
 * returns becomes the principal.
 */
package com.pelvirio.bpms.identity.saml;

import com.pelvirio.bpms.identity.service.QbpmsUserDetailsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.saml.SAMLCredential;
import org.springframework.security.saml.userdetails.SAMLUserDetailsService;

/**
* Loads the UserDetails for the SAML NameID from the QbpmsUserDetailsService
*/
public class SAMLQbpmsUserDetailsService implements SAMLUserDetailsService {

	@Autowired
	private QbpmsUserDetailsService qbpmsUserDetailsDervice;
	@Override
	public Object loadUserBySAML(SAMLCredential credential)
			throws UsernameNotFoundException {
		Object nameId = credential.getNameID().getValue();
		// The instanceof test also rejects null. A missing or non-String NameID value ends in
		// UsernameNotFoundException without any lookup.
		if (nameId != null && nameId instanceof String ) {
			return qbpmsUserDetailsDervice.loadUserByUsername((String)nameId);
		}
		throw new UsernameNotFoundException("NameID is null or not String");
	}

}
