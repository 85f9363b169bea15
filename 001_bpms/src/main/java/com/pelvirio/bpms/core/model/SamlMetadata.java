package com.pelvirio.bpms.core.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The settings of a SAML identity provider. SamlMetadataDao.findDefault reads the rows marked
 * default; SamlMetadataConfigurationServiceImpl keeps one and updates it in place.
 */
@Entity
@Table(name = "saml_metadata")
public class SamlMetadata {

	@Id
	@GeneratedValue
	private Long id;

	@Column(name = "entity_id", length = 1000)
	private String entityId;

	@Column(name = "sso_url", length = 1000)
	private String ssoUrl;

	@Column(name = "logout_url", length = 1000)
	private String logoutUrl;

	@Column(length = 1000000)
	private String certificate;

	/**
	 * DEFAULT is a reserved word in SQL, so the column is named default_metadata.
	 */
	@Column(name = "default_metadata", nullable = false)
	private boolean defaultMetadata;

	@Column(nullable = false)
	private boolean enabled;

	public Long getId() {
		return id;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}

	public String getSsoUrl() {
		return ssoUrl;
	}

	public void setSsoUrl(String ssoUrl) {
		this.ssoUrl = ssoUrl;
	}

	public String getLogoutUrl() {
		return logoutUrl;
	}

	public void setLogoutUrl(String logoutUrl) {
		this.logoutUrl = logoutUrl;
	}

	public String getCertificate() {
		return certificate;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public void setDefault(boolean defaultMetadata) {
		this.defaultMetadata = defaultMetadata;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
