/*
 * Gives every DefaultLdapAuthoritiesPopulator bean the default role ROLE_USER, so each
 * LDAP-authenticated user holds at least that authority even when the group search finds none. The
 * role is set after initialization, so it applies to the populator as configured. All other beans
 * pass through unchanged.
 */
package com.pelvirio.bpms.identity.service;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.ldap.userdetails.DefaultLdapAuthoritiesPopulator;

/**
 * BeanPostProcessor that sets the default role of LDAP authorities populators.
 */
public class LdapAuthoritiesPopulatorInjectionBeanPostProcessor implements BeanPostProcessor {

  @Override
  public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
    if (bean instanceof DefaultLdapAuthoritiesPopulator) {
      DefaultLdapAuthoritiesPopulator populator = (DefaultLdapAuthoritiesPopulator)bean;
      populator.setDefaultRole("ROLE_USER");
    }
    return bean;
  }

  @Override
  public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
    return bean;
  }

}
