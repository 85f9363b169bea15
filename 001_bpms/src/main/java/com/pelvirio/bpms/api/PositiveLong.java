package com.pelvirio.bpms.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * A whole number from 0 to Long.MAX_VALUE in decimal text, such as an id. Null passes.
 * The message names an ErrorCode constant, which ValidationException turns into the error code.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = PositiveLongValidator.class)
@Documented
public @interface PositiveLong {

	String message() default "InvalidId";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
