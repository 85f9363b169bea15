/*
 * JPA entity for the oauth_provider_token table that DatabaseProviderTokenServices uses to persist
 * each token, with the token value as primary key. It keeps the user only as a Quser reference and
 * converts an Authentication into and out of that reference. Two transient fields, consumerDetails
 * and expiredTime, are filled only when findAccessTokens builds a listing.
 */
package com.pelvirio.bpms.oauth;

import com.google.common.base.Objects;
import com.pelvirio.bpms.core.model.Quser;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth.provider.ConsumerDetails;
import org.springframework.security.oauth.provider.token.OAuthAccessProviderToken;

@Entity
@Table(name = "oauth_provider_token")
public class OAuthStoredProviderToken implements OAuthAccessProviderToken {

  /**
   * Primary key, so there is one row per token value; storeToken relies on this to choose between
   * insert and update.
   */
  @Id
  @Column(name = "value", length = 1000)
  private String value;

  @Column(name = "callbackUrl", length = 1000)
  private String callbackUrl;

  @Column(name = "verifier", length = 1000)
  private String verifier;

  @Column(name = "secret", length = 1000)
  private String secret;

  @Column(name = "consumerKey", length = 1000)
  private String consumerKey;

  @Column(name = "accessToken")
  private boolean accessToken;

  /**
   * Milliseconds since the epoch, written from System.currentTimeMillis and read back by
   * getTimestampAsDate; expiry is measured from this value.
   */
  @Column(name = "timestamp")
  private long timestamp;

  /**
   * Set only when the principal was a Quser; quser_id joins to that Quser's id.
   */
  @ManyToOne(targetEntity = Quser.class)
  @JoinColumn(name = "quser_id", referencedColumnName = "id")
  private Quser quser;

  @Transient
  private ConsumerDetails consumerDetails;

  @Transient
  private Date expiredTime;

  /**
   * Null and non-Quser principals both store no user, so a token issued to any other kind of
   * principal comes back with no user authentication.
   */
  public void setUserAuthentication(Authentication authentication) {
    if (authentication == null) {
      this.quser = null;
    } else if (authentication.getPrincipal() instanceof Quser) {
      this.quser = (Quser) authentication.getPrincipal();
    } else {
      this.quser = null;
    }
  }

  public Authentication getUserAuthentication() {
    if (quser == null) {
      return null;
    } else {
      // Builds a new authenticated token on every call from the Quser's encoded password and
      // current authorities.
      return new UsernamePasswordAuthenticationToken(quser, quser.getEncodedPassword(), quser.getAuthorities());
    }
  }

  @Override
  public String toString() {
    // Leaves out the secret, verifier and callback URL.
    return Objects.toStringHelper(this).add("consumerKey", consumerKey).add("accessToken", accessToken)
        .add("value", value).add("timestamp", timestamp).add("quser", quser).toString();
  }

  public String getCallbackUrl() {
    return callbackUrl;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public String getSecret() {
    return secret;
  }

  public String getValue() {
    return value;
  }

  public String getVerifier() {
    return verifier;
  }

  public boolean isAccessToken() {
    return accessToken;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public Date getTimestampAsDate() {
    return new Date(timestamp);
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setCallbackUrl(String callbackUrl) {
    this.callbackUrl = callbackUrl;
  }

  public void setVerifier(String verifier) {
    this.verifier = verifier;
  }

  public void setSecret(String secret) {
    this.secret = secret;
  }

  public void setConsumerKey(String consumerKey) {
    this.consumerKey = consumerKey;
  }

  public void setAccessToken(boolean accessToken) {
    this.accessToken = accessToken;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public Quser getQuser() {
    return quser;
  }

  public void setQuser(Quser quser) {
    this.quser = quser;
  }

  public ConsumerDetails getConsumerDetails() {
    return consumerDetails;
  }

  public void setConsumerDetails(ConsumerDetails consumerDetails) {
    this.consumerDetails = consumerDetails;
  }

  public Date getExpiredTime() {
    return expiredTime;
  }

  public void setExpiredTime(Date expiredTime) {
    this.expiredTime = expiredTime;
  }
}
