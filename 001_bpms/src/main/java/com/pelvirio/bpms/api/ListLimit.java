package com.pelvirio.bpms.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The page size of a list: a whole number from 1 to Integer.MAX_VALUE in decimal text; unlike a
 * start row, 0 is refused, as a page holds at least one row. Null passes.
 * The message names an ErrorCode constant, which ValidationException turns into the error code.
 */
@Target({ ElementType.FIELD, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ListLimitValidator.class)
@Documented
public @interface ListLimit {

	String message() default "InvalidLimit";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
