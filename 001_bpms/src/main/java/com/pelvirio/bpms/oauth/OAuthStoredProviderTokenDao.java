/*
 * Data access for stored provider tokens keyed by their String value, with added queries for
 * access tokens only and for the tokens tied to one Quser.
 */
package com.pelvirio.bpms.oauth;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface OAuthStoredProviderTokenDao extends GenericJpaDao<OAuthStoredProviderToken, String> {
  List<OAuthStoredProviderToken> findAccessToken();

  List<OAuthStoredProviderToken> findByQuser(Quser quser);
}
