/*
 * Bean Validation check for strings marked with CheckValidPassword. Null or empty values pass. Any
 * other value goes to the validator held by the Spring-managed PasswordValidatorManager, which is
 * looked up on every call.
 */
package com.pelvirio.bpms.identity.password;

import com.pelvirio.bpms.core.QbpmConfiguration;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernatePasswordValidator implements ConstraintValidator<CheckValidPassword, String> {

    private static final Logger log = LoggerFactory.getLogger(HibernatePasswordValidator.class);

    private CheckValidPassword annotation;


    @Override
    public void initialize(CheckValidPassword constraintAnnotation) {
        this.annotation = constraintAnnotation;
    }

    @Override
    public boolean isValid(String value, ConstraintValidatorContext context) {
        if (StringUtils.isEmpty(value)) {
            // 空文字の場合は常にvalid扱い
            return true;
        }
        try {
            // If the bean lookup or the validation throws, or the bean is null, control falls to
            // the warning below and the value is accepted.
            PasswordValidatorManager manager = QbpmConfiguration.getApplicationContext()
                    .getBean(PasswordValidatorManager.class);
            if (manager != null) {
                return manager.getValidator().validate(value);
            }
        } catch (Exception e) {
            // do nothing
        }

        log.warn("cannot find PasswordValidatorManager. skip validaion...");
        return true;
    }

}
