/*
 * Caches ConsumerDetails by String consumer key; once Spring has set its properties, it calls
 * setup with its own simple class name.
 */
package com.pelvirio.bpms.oauth;

import com.pelvirio.bpms.cache.GenericCache;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.security.oauth.provider.ConsumerDetails;
import org.springframework.stereotype.Component;

@Component
public class ConsumerDetailsCache extends GenericCache<String, ConsumerDetails> implements InitializingBean {
  @Override
  public void afterPropertiesSet() {
    String name = getClass().getSimpleName();
    setup(name);
  }
}
