/*
 * Runs Bean Validation on any object, logs each constraint violation as path:message and throws
 * ValidationException carrying the full set when there is at least one; an object with no
 * violations returns normally.
 */
package com.pelvirio.bpms.api;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class EntryValidator {
    private static final Logger log = LoggerFactory.getLogger(EntryValidator.class);

    /**
     * Built once per instance from the default provider; each validate call takes a fresh
     * Validator from it.
     */
    private ValidatorFactory factory =
            Validation.byDefaultProvider().configure().buildValidatorFactory();

    public <T> void validate(T target) throws ValidationException {
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<T>> errors = validator.validate(target);
        if (!errors.isEmpty()) {
            for (ConstraintViolation<T> error : errors) {
                log.info(error.getPropertyPath().toString() + ":" + error.getMessage());
			}
            throw new ValidationException(errors);
        }
    }
}
