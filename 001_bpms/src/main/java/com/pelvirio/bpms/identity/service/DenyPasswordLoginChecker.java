/*
 * Pre-authentication check for password logins. When system metadata "deny_password_login" is "1",
 * it lets through only users with the SYSTEM_ADMINISTRATOR authority. At startup it installs
 * itself as the DaoAuthenticationProvider's pre-check, replacing whatever checker that provider
 * held before. The flag is read from metadata on every check, so a change takes effect at the next
 * login.
 */
package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.core.service.MetadataService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;

/**
 * 管理者以外のアカウントがパスワード認証でログインすることを拒否する時のチェッカー
 * 
 */
public class DenyPasswordLoginChecker implements UserDetailsChecker,
												InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(DenyPasswordLoginChecker.class);

	@Autowired
	private QuserDao quserDao;
	@Autowired
	private MetadataService metadataService;
	@Autowired
	private DaoAuthenticationProvider daoAuthenticationProvider;

	@Override
	public void check(UserDetails user) {
		if (user == null) {
			return;
		}
		if (!apply()) {
			return;
		}
		log.info("check admin: " + user.toString());
		// Details that are not a Quser pass. A Quser for whom the authority query returns null is
		// rejected, and because this is a pre-check, that happens before the password is compared.
		if (user instanceof Quser 
				&& quserDao.queryHasSystemAuthority(
						(Quser) user, SystemAuthority.Type.SYSTEM_ADMINISTRATOR) == null) {
			throw new DenyPasswordLoginException((Quser) user);
		}
		
	}

	private boolean apply() {
		final String value = metadataService.getSystemMetadataString("deny_password_login");
		if ("1".equals(value)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// inject pre-check
		daoAuthenticationProvider.setPreAuthenticationChecks(this);
	}
}
