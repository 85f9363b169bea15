/*
 * Once each bean is initialized, sets the key of every remember-me authentication provider and
 * remember-me service to the system ID from MetadataService, and turns off always-remember on the
 * services. Both sides need the same key, because a token built with one key fails validation
 * against a different one. All other beans pass through unchanged.
 */
package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.service.MetadataService;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.security.authentication.RememberMeAuthenticationProvider;
import org.springframework.security.web.authentication.rememberme.AbstractRememberMeServices;

public class QbpmsRememberMeInjectionBeanPostProcessor implements BeanPostProcessor {

  @Autowired
  private MetadataService metadataService;

  @Override
  public Object postProcessAfterInitialization(
      Object bean, String beanName) throws BeansException {

      if (bean instanceof RememberMeAuthenticationProvider) {
          RememberMeAuthenticationProvider rememberMeAuthenticationProvider = (RememberMeAuthenticationProvider) bean;
          // metadataService is autowired into a BeanPostProcessor, so it must already be available
          // when the remember-me beans are post-processed.
          String systemId = metadataService.getSystemId();
          rememberMeAuthenticationProvider.setKey(systemId);
      }

      if (bean instanceof AbstractRememberMeServices) {
          AbstractRememberMeServices rememberMeServices= (AbstractRememberMeServices) bean;
          String systemId = metadataService.getSystemId();
          rememberMeServices.setKey(systemId);
          //Only remember users who ask for it with the remember-me checkbox.
          rememberMeServices.setAlwaysRemember(false);
      }

      return bean;
  }

  @Override
  public Object postProcessBeforeInitialization(
      Object bean, String beanName) throws BeansException {
    return bean;
  }

}
