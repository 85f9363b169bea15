package com.pelvirio.bpms.identity.password;

import com.pelvirio.bpms.core.service.MetadataService;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Holds the password policy, stored as system metadata "password_policy", and the validator built
 * from it.
 */
@Component
public class PasswordValidatorManager {

    @Autowired
    private MetadataService metadataService;

    private String passwordPolicyConfig;

    private PasswordValidator validator;

    public synchronized PasswordValidator getValidator() {
        // A null config means it was not loaded yet; the validator is rebuilt from the freshly
        // loaded value.
        if (passwordPolicyConfig == null) {
            this.loadConfig();
            this.validator = new PasswordValidator(passwordPolicyConfig);
            return validator;
        }
        if (this.validator == null) {
            this.validator = new PasswordValidator(passwordPolicyConfig);
        }
        return this.validator;

    }

    /**
     * Synchronized with getValidator so a reload cannot interleave with replacing the cached
     * config.
     */
    @Transactional
    public synchronized void setPolicy(boolean requireUpperCase, boolean requireLowerCase, boolean requireNumber, boolean requireSymbol) {
        // The cached config and validator are replaced with the new policy directly.
        PasswordValidator newValidator = new PasswordValidator(requireUpperCase, requireLowerCase, requireNumber, requireSymbol);
        String newConfig = newValidator.getConfigString();
        metadataService.setSystemMetadata("password_policy", newConfig);
        passwordPolicyConfig = newConfig;
        validator = newValidator;
    }

    @PostConstruct
    public void loadConfig() {
        passwordPolicyConfig = metadataService.getSystemMetadataString("password_policy");
    }


}
