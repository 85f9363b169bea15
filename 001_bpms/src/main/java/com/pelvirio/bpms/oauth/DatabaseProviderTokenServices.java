/*
 * Stores OAuth provider tokens as OAuthStoredProviderToken rows instead of in memory, plugging
 * into RandomValueProviderTokenServices through readToken, storeToken and removeToken. Each write
 * runs through a TransactionTemplate built from the context's PlatformTransactionManager. The DAO
 * and beans are fetched from the ApplicationContext at call time, so setApplicationContext must
 * have run before any token call. Reading an access token slides its expiry forward, and a
 * single-thread scheduler started in afterPropertiesSet sweeps out expired rows. findAccessTokens
 * and removeTokens add listing with computed expiry and revocation per user.
 */
package com.pelvirio.bpms.oauth;

import com.pelvirio.bpms.core.model.Quser;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.security.oauth.provider.token.OAuthProviderTokenImpl;
import org.springframework.security.oauth.provider.token.RandomValueProviderTokenServices;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

public class DatabaseProviderTokenServices extends RandomValueProviderTokenServices implements ApplicationContextAware {
  final static Logger log = LoggerFactory.getLogger(DatabaseProviderTokenServices.class);

  private ApplicationContext applicationContext;

  private ScheduledExecutorService scheduler;
  /**
   * Seconds between sweeps and also the delay before the first one; zero or less disables the
   * scheduler, and the value must be set before afterPropertiesSet to take effect.
   */
  private Integer cleanupIntervalSeconds = 600;

  @Override
  public void afterPropertiesSet() throws Exception {
    // Superclass initialisation runs before the scheduler is created.
    super.afterPropertiesSet();

    if (cleanupIntervalSeconds > 0) {
      scheduler = Executors.newSingleThreadScheduledExecutor();
      Runnable cleanupLogic = new Runnable() {
        @Override
        public void run() {
          if (log.isInfoEnabled()) {
            log.info("cleanup");
          }
          // Exceptions are caught here, because scheduleAtFixedRate stops a task once it throws and
          // later sweeps would be cancelled.
          try {
            // Every stored row is loaded on each sweep, request tokens included, and isExpired on
            // the converted copy applies the superclass validity rules to each one.
            for (OAuthStoredProviderToken token : getOAuthStoredProviderTokenDao().findAll()) {
              OAuthProviderTokenImpl tokenImpl = convert(token);
              if (isExpired(tokenImpl)) {
                // Removal goes through removeToken, which opens its own transaction per token;
                // because the catch sits outside the loop, one failure skips the remaining tokens
                // until the next sweep.
                getDatabaseProviderTokenServices().removeToken(token.getValue());
                if (log.isInfoEnabled()) {
                  log.info("expired and removed: " + token);
                }
                // The superclass hook receives the copy that was converted before the row was
                // deleted.
                onTokenRemoved(tokenImpl);
              }
            }
          } catch (RuntimeException e) {
            log.error("cleanup failed", e);
          }
        }
      };
      // With the default of 600, the first sweep runs ten minutes after startup and then every ten
      // minutes; on the single thread, a sweep that runs long delays the next one rather than
      // overlapping it.
      scheduler.scheduleAtFixedRate(cleanupLogic, cleanupIntervalSeconds, cleanupIntervalSeconds, TimeUnit.SECONDS);
    }
  }

  /**
   * shutdownNow interrupts a sweep in progress and prevents further runs; scheduler is null when
   * cleanup was disabled.
   */
  public void destroy() throws Exception {
    if (scheduler != null) {
      scheduler.shutdownNow();
    }
  }

  @Override
  protected OAuthProviderTokenImpl readToken(String token) {
    final OAuthStoredProviderTokenDao oAuthStoredProviderTokenDao = getOAuthStoredProviderTokenDao();
    final OAuthStoredProviderToken providerToken = oAuthStoredProviderTokenDao.find(token);
    if (providerToken == null) {
      if (log.isInfoEnabled()) {
        log.info("token not found: " + token);
      }
      return null;
    }

    // Reading an unexpired access token resets its timestamp to now and saves it, so expiry counts
    // from the last use. Request tokens and expired access tokens keep their original timestamp.
    // The returned copy already carries the new time.
    if (providerToken.isAccessToken() && !isExpired(convert(providerToken))) {
      TransactionTemplate template = getTransactionTemplate();
      providerToken.setTimestamp(System.currentTimeMillis());
      template.execute(new TransactionCallbackWithoutResult() {
        @Override
        protected void doInTransactionWithoutResult(TransactionStatus status) {
          oAuthStoredProviderTokenDao.merge(providerToken);
        }
      });
    }

    if (log.isDebugEnabled()) {
      log.debug("read: " + token);
    }
    return convert(providerToken);
  }

  @Override
  public OAuthProviderTokenImpl removeToken(final String tokenValue) {
    // Find and delete share one transaction; an unknown value returns null without error, so
    // removing the same value twice returns null the second time.
    TransactionTemplate template = getTransactionTemplate();
    return template.execute(new TransactionCallback<OAuthProviderTokenImpl>() {
      public OAuthProviderTokenImpl doInTransaction(TransactionStatus status) {
        final OAuthStoredProviderTokenDao oAuthStoredProviderTokenDao = getOAuthStoredProviderTokenDao();
        OAuthStoredProviderToken token = oAuthStoredProviderTokenDao.find(tokenValue);
        if (token == null) {
          return null;
        }
        oAuthStoredProviderTokenDao.remove(token);
        if (log.isDebugEnabled()) {
          log.debug("remove: " + token);
        }
        return convert(token);
      }
    });
  }

  @Override
  public void storeToken(final String tokenValue, final OAuthProviderTokenImpl tokenImpl) {
    // The entity is built outside the transaction, and the tokenValue argument overrides any value
    // copied from tokenImpl because it is the row's primary key.
    final OAuthStoredProviderToken token = convert(tokenImpl);
    token.setValue(tokenValue);

    TransactionTemplate template = getTransactionTemplate();
    template.execute(new TransactionCallbackWithoutResult() {
      @Override
      protected void doInTransactionWithoutResult(TransactionStatus status) {
        final OAuthStoredProviderTokenDao oAuthStoredProviderTokenDao = getOAuthStoredProviderTokenDao();

        // The existence check chooses insert or update, so storing again under the same value
        // overwrites the existing row.
        if (oAuthStoredProviderTokenDao.find(tokenValue) == null) {
          oAuthStoredProviderTokenDao.persist(token);
        } else {
          oAuthStoredProviderTokenDao.merge(token);
        }
        if (log.isDebugEnabled()) {
          log.debug("store: " + token);
        }
      }
    });
  }

  public List<OAuthStoredProviderToken> findAccessTokens() {
    DatabaseConsumerDetailsService databaseConsumerDetailsService = applicationContext
        .getBean(DatabaseConsumerDetailsService.class);

    OAuthStoredProviderTokenDao dao = getOAuthStoredProviderTokenDao();
    List<OAuthStoredProviderToken> tokens = dao.findAccessToken();
    for (OAuthStoredProviderToken token : tokens) {
      // Example: a timestamp of 1,000,000 ms with a validity of 3600 seconds gives 1,000,000 +
      // 3,600,000 = 4,600,000 ms as the expiry.
      token.setExpiredTime(new Date(token.getTimestamp() + (getAccessTokenValiditySeconds() * 1000)));
      // Goes through the cached consumer lookup, which throws OAuthException when a token's
      // consumer key is no longer stored, failing the whole listing.
      token.setConsumerDetails(databaseConsumerDetailsService.loadConsumerByConsumerKey(token.getConsumerKey()));
    }
    return tokens;
  }

  /**
   * Deletes every row linked to the user, access and request tokens alike, in one transaction;
   * onTokenRemoved is not called for these tokens.
   */
  public void removeTokens(final Quser quser) {
    TransactionTemplate template = getTransactionTemplate();
    template.execute(new TransactionCallbackWithoutResult() {
      @Override
      protected void doInTransactionWithoutResult(TransactionStatus status) {
        final OAuthStoredProviderTokenDao dao = getOAuthStoredProviderTokenDao();
        for (OAuthStoredProviderToken token : dao.findByQuser(quser)) {
          dao.remove(token);
        }
      }
    });
  }

  /**
   * A new template is built on each call with default propagation, so a call made inside an
   * existing transaction joins it.
   */
  private TransactionTemplate getTransactionTemplate() {
    PlatformTransactionManager transactionManager = applicationContext
        .getBean(PlatformTransactionManager.class);
    TransactionTemplate template = new TransactionTemplate(transactionManager);
    return template;
  }

  /**
   * Looked up on every call rather than injected.
   */
  OAuthStoredProviderTokenDao getOAuthStoredProviderTokenDao() {
    return applicationContext.getBean(OAuthStoredProviderTokenDao.class);
  }

  DatabaseProviderTokenServices getDatabaseProviderTokenServices() {
    return applicationContext.getBean(DatabaseProviderTokenServices.class);
  }

  /**
   * Field-by-field copy; the stored form keeps only a Quser, so the user authentication is rebuilt
   * from it here.
   */
  OAuthProviderTokenImpl convert(OAuthStoredProviderToken providerToken) {
    OAuthProviderTokenImpl tokenImpl = new OAuthProviderTokenImpl();
    tokenImpl.setCallbackUrl(providerToken.getCallbackUrl());
    tokenImpl.setAccessToken(providerToken.isAccessToken());
    tokenImpl.setConsumerKey(providerToken.getConsumerKey());
    tokenImpl.setSecret(providerToken.getSecret());
    tokenImpl.setTimestamp(providerToken.getTimestamp());
    tokenImpl.setUserAuthentication(providerToken.getUserAuthentication());
    tokenImpl.setValue(providerToken.getValue());
    tokenImpl.setVerifier(providerToken.getVerifier());
    return tokenImpl;
  }

  /**
   * Reverse copy; setUserAuthentication drops any principal that is not a Quser, leaving the
   * stored token with no user.
   */
  private OAuthStoredProviderToken convert(OAuthProviderTokenImpl tokenImpl) {
    OAuthStoredProviderToken storedToken = new OAuthStoredProviderToken();
    storedToken.setCallbackUrl(tokenImpl.getCallbackUrl());
    storedToken.setAccessToken(tokenImpl.isAccessToken());
    storedToken.setConsumerKey(tokenImpl.getConsumerKey());
    storedToken.setSecret(tokenImpl.getSecret());
    storedToken.setTimestamp(tokenImpl.getTimestamp());
    storedToken.setValue(tokenImpl.getValue());
    storedToken.setVerifier(tokenImpl.getVerifier());
    storedToken.setUserAuthentication(tokenImpl.getUserAuthentication());
    return storedToken;
  }

  @Override
  public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
    this.applicationContext = applicationContext;
  }

  public Integer getCleanupIntervalSeconds() {
    return cleanupIntervalSeconds;
  }

  public void setCleanupIntervalSeconds(Integer cleanupIntervalSeconds) {
    this.cleanupIntervalSeconds = cleanupIntervalSeconds;
  }
}
