/*
 * Bean Validation constraint for a field or getter; HibernatePasswordValidator applies the
 * password policy whenever the annotated value is validated.
 */
package com.pelvirio.bpms.identity.password;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The password must meet the policy held by PasswordValidatorManager. Null and empty pass.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = HibernatePasswordValidator.class)
@Documented
public @interface CheckValidPassword {

    String message() default "validation.Password.policy";

    // Bean Validation requires groups and payload on every constraint annotation.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
