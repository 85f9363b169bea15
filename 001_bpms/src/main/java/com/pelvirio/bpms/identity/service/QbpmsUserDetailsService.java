/*
 * Looks up users for Spring Security by email and returns the Quser entity itself as the
 * UserDetails, so Quser must implement that interface.
 */
package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.Quser;

import javax.annotation.Resource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class QbpmsUserDetailsService implements UserDetailsService {

  @Resource
  private QuserDao quserDao;

  private static Log log = LogFactory.getLog(QbpmsUserDetailsService.class);

  /**
   * Load user by username.
   */
  @Override
  public UserDetails loadUserByUsername(String email) {
    Quser user = quserDao.queryByEmail(email);
    // Throwing UsernameNotFoundException instead of returning null lets the authentication
    // provider report a failed login for an unknown email.
    if (user == null) {
      throw new UsernameNotFoundException(email + " not found");
    }
    return user;
  }

}
