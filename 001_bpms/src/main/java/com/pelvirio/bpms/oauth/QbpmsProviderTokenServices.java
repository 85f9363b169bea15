/*
 * An in-memory token service that logs token creation and lookups and discards tokens on read once
 * they have expired. readToken looks the value up in tokenStore, the map held by
 * InMemorySelfCleaningProviderTokenServices. An expired token is reported to onTokenRemoved,
 * removed from the map and returned as null, so callers cannot tell an expired token from an
 * unknown one.
 */
package com.pelvirio.bpms.oauth;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.oauth.provider.token.InMemorySelfCleaningProviderTokenServices;
import org.springframework.security.oauth.provider.token.OAuthProviderToken;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;

public class QbpmsProviderTokenServices extends InMemorySelfCleaningProviderTokenServices {
  private static final Logger log = LoggerFactory.getLogger(QbpmsProviderTokenServices.class);

  @Override
  public OAuthProviderToken createUnauthorizedRequestToken(String consumerKey, String callbackUrl)
      throws AuthenticationException {
    // The superclass creates and stores the token; this override only adds the info log of its
    // value.
    OAuthProviderToken token = super.createUnauthorizedRequestToken(consumerKey, callbackUrl);
    if (log.isInfoEnabled()) {
      log.info("token value:" + token.getValue());
    }
    return token;
  }

  @Override
  protected OAuthProviderTokenImpl readToken(String token) {
    if (log.isDebugEnabled()) {
      // At debug level, every stored token is logged on each read, so each lookup walks the whole
      // store.
      for (
          Map.Entry<String, OAuthProviderTokenImpl> entries :
          tokenStore.entrySet()) {
        log.debug("token:" + entries.getKey());
        OAuthProviderTokenImpl tokenImpl = entries.getValue();
        if (tokenImpl == null) {
          log.debug("token: null");
          continue;
        }
        log.debug("access token:" + tokenImpl.isAccessToken());
        log.debug("isExpired:" + isExpired(tokenImpl));
        if (tokenImpl.getUserAuthentication() != null) {
          log.debug("user:" + tokenImpl.getUserAuthentication().getName());
        }
      }
    }

    OAuthProviderTokenImpl tokenImpl = tokenStore.get(token);
    if (log.isInfoEnabled()) {
      log.info("read token value:" + token);
    }

    if (tokenImpl == null) {
      if (log.isInfoEnabled()) {
        log.info("token not found");
      }
      return null;
    }

    // Expired tokens are removed here on read as well as by the superclass's own cleanup;
    // onTokenRemoved runs before the map entry is removed.
    if (isExpired(tokenImpl)) {
      // The debug lines inside this block print only when info logging is also enabled.
      if (log.isInfoEnabled()) {
        log.info("token expired");
        log.debug("access token:" + tokenImpl.isAccessToken());
        if (tokenImpl.getUserAuthentication() != null) {
          log.debug("user:" + tokenImpl.getUserAuthentication().getName());
        }
      }
      onTokenRemoved(tokenImpl);
      tokenStore.remove(token);

      // an expired token is treated as not found
      tokenImpl = null;
    }
    return tokenImpl;
  }
}
