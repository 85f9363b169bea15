/*
 * Edits the default SAML identity-provider settings and the password-login switch on one admin
 * page. view copies the stored default metadata and the password-authentication flag into the form
 * fields. edit runs only after validate has passed; it writes the form fields back through both
 * services, then calls view so the page shows what was stored. The action is request-scoped, so
 * each request starts from the empty-string and false defaults.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.model.SamlMetadata;
import com.pelvirio.bpms.identity.saml.SamlMetadataConfigurationService;
import com.pelvirio.bpms.identity.service.AuthenticationConfigurationService;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.validation.SkipValidation;
import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component("admin-samlAction")
@Scope(WebApplicationContext.SCOPE_REQUEST)
public class SamlAction extends ActionSupport {

    @Autowired
    private SamlMetadataConfigurationService samlMetadataConfigurationService;
    @Autowired
    private AuthenticationConfigurationService authenticationConfigurationService;

    /**
     * These empty-string defaults are what view leaves on the page when no default metadata exists
     * yet.
     */
    private String entityId = "";
    private String ssoUrl = "";
    private String logoutUrl = "";
    private String certificate = "";
    private boolean enable;
    private boolean disablePasswordAuthentication;

    /**
     * Validation is skipped so the page can open even when the stored settings are empty or
     * incomplete.
     */
    @SkipValidation
    public String view() {
        SamlMetadata samlMetadata = samlMetadataConfigurationService.getDefaultMetadata();
        // With no stored metadata, every field keeps its default. The password flag is not read
        // either, so the page shows it as false.
        if (samlMetadata != null) {
            entityId = samlMetadata.getEntityId();
            ssoUrl = samlMetadata.getSsoUrl();
            logoutUrl = samlMetadata.getLogoutUrl();
            certificate = samlMetadata.getCertificate();
            enable = samlMetadata.isEnabled();
            setDisablePasswordAuthentication(authenticationConfigurationService.isPasswordAuthenticationDisabled());
        }
        return SUCCESS;
    }

    public String edit() throws MetadataProviderException {
        // Metadata is saved before the password switch. If update throws, the switch is left
        // unchanged and no message is added.
        samlMetadataConfigurationService.update(entityId, ssoUrl, logoutUrl, certificate, enable);
        authenticationConfigurationService.setPasswordAuthenticationConfiguration(disablePasswordAuthentication);
        addMessage(getText("message.Save"));
        // Reloads from the services instead of returning the posted values unchanged.
        return view();
    }

    @Override
    public void validate() {
        // Fields are required only while SAML is enabled, so a disabled configuration can be saved
        // with blanks. Each blank field gets its own error.
        if (enable) {
            String required = getText("validation.required");
            if (StringUtils.isBlank(entityId)) {
                addFieldError("entityId", required);
            }
            if (StringUtils.isBlank(ssoUrl)) {
                addFieldError("ssoUrl", required);
            }
            if (StringUtils.isBlank(logoutUrl)) {
                addFieldError("logoutUrl", required);
            }
            if (StringUtils.isBlank(certificate)) {
                addFieldError("certificate", required);
            }
        }
    }

    /**
     * Returns INPUT without loading anything, so the form shows only the values bound from the
     * request.
     */
    public String input() {
        return INPUT;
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

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setDisablePasswordAuthentication(boolean disablePasswordAuthentication) {
        this.disablePasswordAuthentication = disablePasswordAuthentication;
    }

    public boolean isDisablePasswordAuthentication() {
        return disablePasswordAuthentication;
    }
}
