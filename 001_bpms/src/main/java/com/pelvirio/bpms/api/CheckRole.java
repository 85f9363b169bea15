package com.pelvirio.bpms.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A membership role: empty, or "_leader".
 * The message names an ErrorCode constant, which ValidationException turns into the error code.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CheckRoleValidator.class)
@Documented
public @interface CheckRole {

	String message() default "InvalidRole";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
