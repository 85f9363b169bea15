/*
 * Serves OAuth consumer lookups from ConsumerDetailsCache and falls back to
 * StoredConsumerDetailsDao, caching only records that have a signature secret. Registration
 * rejects a key that is already stored and a secret whose signature secret comes out null.
 * Deletion refuses records marked not deletable and evicts the key from the cache both before the
 * row is removed and after commit. The cache is shared by every caller of
 * loadConsumerByConsumerKey, so a stored consumer that is changed stays cached until its key is
 * removed.
 */
package com.pelvirio.bpms.oauth;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.security.oauth.common.OAuthException;
import org.springframework.security.oauth.provider.ConsumerDetails;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Component("databaseConsumerDetailsService")
@Scope("singleton")
public class DatabaseConsumerDetailsServiceImpl implements DatabaseConsumerDetailsService {
  @Autowired
  private StoredConsumerDetailsDao storedConsumerDetailsDao;

  @Autowired
  private ConsumerDetailsCache consumerDetailsCache;

  // for Spring Security

  @Override
  public ConsumerDetails loadConsumerByConsumerKey(String consumerKey) throws OAuthException {
    // A cache hit skips both the database and the secret check, because only records that passed
    // that check are ever put in the cache.
    if (consumerDetailsCache.get(consumerKey) != null) {
      return consumerDetailsCache.get(consumerKey);
    }
    ConsumerDetails consumerDetails = storedConsumerDetailsDao.find(consumerKey);

    if (consumerDetails == null) {
      throw new OAuthException("consumerDetails not found: " + consumerKey);
    }
    // verify format
    if (consumerDetails.getSignatureSecret() == null) {
      // A record with no signature secret is never cached, so every lookup of its key goes back to
      // the database and fails again.
      throw new OAuthException("consumerSecret not found: " + consumerKey);
    }

    consumerDetailsCache.put(consumerKey, consumerDetails);

    return consumerDetails;
  }

  @Override
  public List<StoredConsumerDetails> findAll() {
    return storedConsumerDetailsDao.findAll();
  }

  @Override
  @Transactional
  public StoredConsumerDetails add(String consumerName, String consumerKey, String consumerSecret, String typeOfSecret) {
    {
      {
        // consumer key must not be registered yet
        if (storedConsumerDetailsDao.find(consumerKey) != null) {
          // Thrown before anything is built or persisted; DuplicateKeyException is a runtime
          // exception, so the surrounding transaction rolls back.
          throw new DuplicateKeyException(consumerKey + " is already registered");
        }
      }
    }
    StoredConsumerDetails consumerDetails = new StoredConsumerDetails();

    {
      consumerDetails.setConsumerName(consumerName);
      consumerDetails.setConsumerKey(consumerKey);
      consumerDetails.setConsumerSecret(consumerSecret);
      consumerDetails.setTypeOfSecret(typeOfSecret);
      // Records created here are always deletable; delete refuses only records whose deletable
      // flag is false.
      consumerDetails.setDeletable(true);
    }

    // Checked on the fully populated object before persist, so an unusable secret and type pair
    // stores nothing.
    if (consumerDetails.getSignatureSecret() == null) {
      throw new IllegalArgumentException("consumer secret is not suitable");
    }

    storedConsumerDetailsDao.persist(consumerDetails);
    return consumerDetails;
  }

  @Override
  @Transactional
  public StoredConsumerDetails delete(final String consumerKey) {
    StoredConsumerDetails consumerDetails = storedConsumerDetailsDao.findOrException(consumerKey);
    if (!consumerDetails.isDeletable()) {
      throw new IllegalArgumentException(consumerKey + " is not deletable");
    }

    // The cache entry is dropped before the row and again after commit, so an entry reloaded while
    // the transaction is open does not survive. If the removal rolls back, the only cost is one reload.
    consumerDetailsCache.remove(consumerKey);
    storedConsumerDetailsDao.remove(consumerDetails);
    // Without active transaction synchronization, only the earlier eviction happens.
    if (TransactionSynchronizationManager.isSynchronizationActive()) {
      TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
        @Override
        public void afterCommit() {
          consumerDetailsCache.remove(consumerKey);
        }
      });
    }
    return consumerDetails;
  }
}
