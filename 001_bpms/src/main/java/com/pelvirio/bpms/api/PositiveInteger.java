package com.pelvirio.bpms.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A whole number from 0 to Integer.MAX_VALUE in decimal text, such as a list's start row (0 is the
 * first). Null passes.
 * The message names an ErrorCode constant, which ValidationException turns into the error code.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PositiveIntegerValidator.class)
@Documented
public @interface PositiveInteger {

	String message() default "Validation";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
