/*
 * Stores an OAuth consumer as a JPA entity in table oauth_consumer, keyed by consumer key, and
 * serves it to Spring Security OAuth as consumer details. Each call to getSignatureSecret rebuilds
 * a signature secret from the stored secret text, chosen by the stored secret type. A certificate
 * yields an RSA public-key secret; any other type yields a shared secret. Every consumer gets the
 * same authorities and must obtain an authenticated token.
 */
package com.pelvirio.bpms.oauth;

import com.pelvirio.bpms.core.model.Quser;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth.common.signature.RSAKeySecret;
import org.springframework.security.oauth.common.signature.SharedConsumerSecretImpl;
import org.springframework.security.oauth.common.signature.SignatureSecret;
import org.springframework.security.oauth.provider.ExtraTrustConsumerDetails;
import org.springframework.security.oauth.provider.ResourceSpecificConsumerDetails;

@Entity
@Table(name = "oauth_consumer")
public class StoredConsumerDetails implements ResourceSpecificConsumerDetails, ExtraTrustConsumerDetails {

  private static final Logger log = LoggerFactory.getLogger(StoredConsumerDetails.class);

  @Column(name = "name", length = 1000)
  private String consumerName;

  @Id
  @Column(name = "consumer_key", length = 1000)
  private String consumerKey;

  /**
   * The large length leaves room for a full encoded X.509 certificate when the type is rsa-cert.
   */
  @Column(name = "consumer_secret", length = 1000000)
  private String consumerSecret;

  @Column(name = "type_of_secret", length = 1000)
  private String typeOfSecret;

  /**
   * Only TYPE_OF_SECRET_RSA is tested in getSignatureSecret, so "shared", null or any unknown type
   * all take the shared-secret branch.
   */
  public static final String TYPE_OF_SECRET_SHARED = "shared";

  public static final String TYPE_OF_SECRET_RSA = "rsa-cert";

  @Column(name = "deletable")
  private boolean deletable;

  public SignatureSecret getSignatureSecret() {
    if (TYPE_OF_SECRET_RSA.equals(typeOfSecret)) {
      try {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // The secret string is encoded with the platform default charset before parsing, so
        // certificate text should stay ASCII.
        Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(consumerSecret
                .getBytes()));
        return new RSAKeySecret(certificate.getPublicKey());
      } catch (CertificateException e) {
        if (log.isErrorEnabled()) {
          log.error(e.getMessage(), e);
        }
        // A parse failure is logged and gives null instead of an exception, so the caller gets no
        // secret for this consumer.
        return null;
      }
    } else {
      return new SharedConsumerSecretImpl(consumerSecret);
    }

  }

  public String getConsumerName() {
    return consumerName;
  }

  public void setConsumerName(String consumerName) {
    this.consumerName = consumerName;
  }

  public String getConsumerKey() {
    return consumerKey;
  }

  public void setConsumerKey(String consumerKey) {
    this.consumerKey = consumerKey;
  }

  public void setConsumerSecret(String consumerSecret) {
    this.consumerSecret = consumerSecret;
  }

  public String getConsumerSecret() {
    return consumerSecret;
  }

  public void setTypeOfSecret(String typeOfSecret) {
    this.typeOfSecret = typeOfSecret;
  }

  public String getTypeOfSecret() {
    return typeOfSecret;
  }

  public boolean isDeletable() {
    return deletable;
  }

  public void setDeletable(boolean deletable) {
    this.deletable = deletable;
  }

  @Override
  public List<GrantedAuthority> getAuthorities() {
    // A new list is built on each call, so changes made by callers never reach the shared
    // constant.
    return new ArrayList<GrantedAuthority>(Quser.GRANTED_AUTHORITY);
  }

  @Override
  public String getResourceDescription() {
    return "";
  }

  @Override
  public String getResourceName() {
    return "";
  }

  @Override
  public boolean isRequiredToObtainAuthenticatedToken() {
    // Returning true means no consumer may skip obtaining an authenticated token.
    return true;
  }
}
