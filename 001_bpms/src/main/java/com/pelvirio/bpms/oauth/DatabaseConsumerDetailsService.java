/*
 * Extends the OAuth consumer lookup with listing, registering and deleting database-stored
 * consumers, each returning the StoredConsumerDetails entity.
 */
package com.pelvirio.bpms.oauth;

import java.util.List;

import org.springframework.security.oauth.provider.ConsumerDetailsService;

public interface DatabaseConsumerDetailsService extends ConsumerDetailsService {
  List<StoredConsumerDetails> findAll();

  StoredConsumerDetails add(String consumerName, String consumerKey, String consumerSecret, String typeOfSecret);

  StoredConsumerDetails delete(String consumerKey);
}
