/*
 * Resolves the principal held in a Spring Security Authentication, which may be a Quser, LDAP user
 * details or a plain username string, to either the Quser record or its email address. LDAP
 * usernames and plain strings are treated as email addresses when looking users up through
 * QuserDao.
 */
package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.ldap.userdetails.LdapUserDetails;

/**
 * Quser Authentication Converter.
 *
 */
public class PrincipalMapper {

	@Autowired
	private QuserDao quserDao;

	/**
	 * A Quser principal is returned as it is; the other known types each cost a DAO lookup by
	 * email.
	 */
	public Quser getQuser(Object principal) {
		if (principal instanceof Quser) {
			return (Quser) principal;
		} else if (principal instanceof LdapUserDetails) {
			return quserDao.queryByEmail(((LdapUserDetails) principal).getUsername());
		} else if (principal instanceof String) {
			return quserDao.queryByEmail((String) principal);
		} else {
			throw new IllegalArgumentException("Unknown Principle Type:" + principal.toString());
		}
	}

	public String getEmail(Object principal) {
		// A null principal yields null rather than an exception, and no branch of this method
		// touches the DAO.
		if (principal == null) {
			return null;
		} else if (principal instanceof Quser) {
			return ((Quser) principal).getEmail();
		} else if (principal instanceof LdapUserDetails) {
			return ((LdapUserDetails) principal).getUsername();
		} else if (principal instanceof String) {
			return (String) principal;
		} else {
			throw new IllegalArgumentException("Unknown Principle Type:" + principal.toString());
		}
	}

}
