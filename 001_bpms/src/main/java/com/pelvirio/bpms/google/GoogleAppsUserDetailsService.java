package com.pelvirio.bpms.google;

import com.pelvirio.bpms.identity.service.QbpmsUserDetailsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.AuthenticationUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.openid.OpenIDAttribute;
import org.springframework.security.openid.OpenIDAuthenticationToken;

/**
 * Loads the user of a Google Apps (OpenID) log-in: the user whose e-mail is the "email" attribute
 * that the provider returned by attribute exchange (the claimed identity is an opaque URL).
 */
public class GoogleAppsUserDetailsService implements AuthenticationUserDetailsService<OpenIDAuthenticationToken> {

	@Autowired
	private QbpmsUserDetailsService qbpmsUserDetailsService;

	@Override
	public UserDetails loadUserDetails(OpenIDAuthenticationToken token) throws UsernameNotFoundException {
		for (OpenIDAttribute attribute : token.getAttributes()) {
			if (attribute.getName().equals("email") && !attribute.getValues().isEmpty()) {
				return qbpmsUserDetailsService.loadUserByUsername(attribute.getValues().get(0));
			}
		}
		throw new UsernameNotFoundException("No e-mail for " + token.getIdentityUrl());
	}
}
