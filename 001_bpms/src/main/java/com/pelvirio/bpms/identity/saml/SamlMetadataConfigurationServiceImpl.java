/*
 * Keeps the default IdP metadata in the database and mirrors it into the SAML metadata manager. At
 * startup, afterPropertiesSet registers the stored record if it is enabled. The update method
 * saves new settings, always deregisters the provider, then registers it again only when enabled.
 * An in-memory flag, read by isEnabled, follows both paths and starts false.
 */
package com.pelvirio.bpms.identity.saml;

import com.pelvirio.bpms.core.dao.SamlMetadataDao;
import com.pelvirio.bpms.core.model.SamlMetadata;

import java.util.List;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.saml.metadata.CachingMetadataManager;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class SamlMetadataConfigurationServiceImpl implements SamlMetadataConfigurationService, InitializingBean {
    private static final Logger log = LoggerFactory.getLogger(SamlMetadataConfigurationServiceImpl.class);

	@Autowired
	private SamlMetadataDao samlMetadataDao;

	@Autowired
	@Qualifier("samlDefaultIdpMetadataProvider")
	private FreemarkerTemplateIdpMetadataProvider metadataProvider;

	@Autowired
	private CachingMetadataManager metadataManager;

	/**
	 * Set only by update and afterPropertiesSet; it is not reread from the database, so direct
	 * database edits are not seen until restart.
	 */
	private boolean enabled = false;

	@Override
	public SamlMetadata getDefaultMetadata() {
		final List<SamlMetadata> list = samlMetadataDao.findDefault();
		// An empty result yields null, which update treats as the signal to build a new record.
		if (list.size() == 0) {
			return null;
		} else if (list.size() >= 2) {
			// 2つ以上あるのはあってはいけない
			log.warn("two or more default settings exist.");
		}

		// With duplicates, the first element of the DAO's list is used.
		return list.get(0);
	}

	@Override
	@Transactional
	public void update(final String entityId, final String ssoUrl, final String logoutUrl, final String certificate,
	        final boolean enable)
	        throws MetadataProviderException {
		SamlMetadata newMetadata = getDefaultMetadata();
		if (newMetadata == null) {
			newMetadata = new SamlMetadata();
		}

		newMetadata.setEntityId(entityId);
		newMetadata.setSsoUrl(ssoUrl);
		newMetadata.setLogoutUrl(logoutUrl);
		newMetadata.setCertificate(certificate);
		newMetadata.setDefault(true);
		newMetadata.setEnabled(enable);

		// A null id means the entity was created above and never stored, so it is persisted; a
		// loaded record is merged.
		if (newMetadata.getId() == null) {
			samlMetadataDao.persist(newMetadata);
		} else {
			samlMetadataDao.merge(newMetadata);
		}
		enabled = enable;

		// Removing first ensures the provider is never added while still registered; when enable
		// is false, this alone turns the IdP off.
		deregisterIdp();
		if (enable) {
			registerIdp(newMetadata);
		}

	}

	public void registerIdp(final SamlMetadata idpMetadata) throws MetadataProviderException {
        log.info(new StringBuilder("register idP:").append(idpMetadata.getEntityId()).toString());
		// The provider builds its metadata from this record, and refresh makes it load the new
		// values before the manager takes it.
		metadataProvider.setIdpMetadataConfiguration(idpMetadata);
		metadataProvider.refresh();
		// The manager wraps the provider anew on every add and puts its signature filter on it: the
		// filter of an earlier registration is dropped first, as the manager cannot chain onto it.
		metadataProvider.setMetadataFilter(null);
		metadataManager.addMetadataProvider(metadataProvider);
		metadataManager.refreshMetadata();
		// Makes this entity the IdP used when a login does not name one.
		metadataManager.setDefaultIDP(idpMetadata.getEntityId());
	}

	public void deregisterIdp() {
		metadataManager.removeMetadataProvider(metadataProvider);
		log.info("deregister idP");
		metadataManager.refreshMetadata();
		// Clearing the default keeps the manager from naming an entity whose provider was just
		// removed.
		metadataManager.setDefaultIDP(null);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
	    SamlMetadata metadata = getDefaultMetadata();
	    // A missing or disabled record leaves the flag false and registers nothing.
	    if (metadata != null && metadata.isEnabled()) {
	        registerIdp(metadata);
	        enabled = true;
	    }
	}

    @Override
    public boolean isEnabled() {
        return enabled;
    }

}
