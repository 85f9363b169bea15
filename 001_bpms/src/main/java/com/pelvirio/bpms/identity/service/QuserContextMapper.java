package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.ldap.userdetails.UserDetailsContextMapper;

/**
 * Ends a directory log-in with the Quser of the e-mail typed as the principal, as the other log-ins
 * end. An e-mail that is no Quser is a wrong user name or password, and the password log-in check of
 * {@link DenyPasswordLoginChecker} applies as it does to the database's password.
 */
public class QuserContextMapper implements UserDetailsContextMapper {

	@Autowired
	private QuserDao quserDao;

	@Autowired
	private DenyPasswordLoginChecker denyPasswordLoginChecker;

	@Override
	public UserDetails mapUserFromContext(DirContextOperations ctx, String username,
			Collection<? extends GrantedAuthority> authorities) {
		Quser quser = quserDao.queryByEmail(username);
		if (quser == null) {
			throw new BadCredentialsException(username + " is no user");
		}
		denyPasswordLoginChecker.check(quser);
		return quser;
	}

	@Override
	public void mapUserToContext(UserDetails user, DirContextAdapter ctx) {
		throw new UnsupportedOperationException();
	}

}
