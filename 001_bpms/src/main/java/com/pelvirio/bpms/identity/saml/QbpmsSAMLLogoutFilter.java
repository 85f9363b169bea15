/*
 * Decides whether a SAML logout also signs the user out at the identity provider. It does so only
 * when the configuration service reports SAML as enabled; otherwise the logout stays local.
 */
package com.pelvirio.bpms.identity.saml;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.saml.SAMLLogoutFilter;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;

public class QbpmsSAMLLogoutFilter extends SAMLLogoutFilter {
    
    /**
     * Set by field injection after construction, so it is available only when the filter is
     * created as a Spring bean.
     */
    @Autowired
    private SamlMetadataConfigurationService samlMetadataConfigurationService;

    public QbpmsSAMLLogoutFilter(LogoutSuccessHandler logoutSuccessHandler,
            LogoutHandler[] localHandler, LogoutHandler[] globalHandlers) {
        super(logoutSuccessHandler, localHandler, globalHandlers);
    }

    public QbpmsSAMLLogoutFilter(String successUrl, LogoutHandler[] localHandler,
            LogoutHandler[] globalHandlers) {
        super(successUrl, localHandler, globalHandlers);
    }

    @Override
    protected boolean isGlobalLogout(HttpServletRequest request, Authentication auth) {
        // The flag is read on every logout, so enabling or disabling SAML later through the
        // service's update changes this without rebuilding the filter.
        if (samlMetadataConfigurationService.isEnabled()) {
            return super.isGlobalLogout(request, auth);
        }
        return false;
    }
    

}
