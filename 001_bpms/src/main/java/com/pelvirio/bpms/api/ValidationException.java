/*
 * Turns validation failures into a list of ErrorEntry objects, either from one given error or from
 * a set of Bean Validation violations.
 */
package com.pelvirio.bpms.api;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.exception.QbpmException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.validation.ConstraintViolation;

import org.apache.commons.lang.StringUtils;

public class ValidationException extends QbpmException {

    private List<ErrorEntry> errors;

    @Override
    public List<ErrorEntry> getErrors() {
        return errors;
    }

    /**
     * Leaves errors null, so getErrors returns null for an exception built this way.
     */
    public ValidationException() {
        super(ErrorCode.Validation);
    }

    public ValidationException(String errorCode, String errorMessage, String param, String input) {
        this();
        this.setComposite(true);
        this.errors = Lists.newArrayList(new ErrorEntry(errorCode, errorMessage, param, input));
    }

    public <T> ValidationException(Set<ConstraintViolation<T>> violations) {
        this();
        this.setComposite(true);
        this.errors = new ArrayList<ErrorEntry>();
        for (ConstraintViolation<T> v : violations) {
            String subErrorMessage = v.getMessage();
            // Messages are expected to be ErrorCode names, so "InvalidLimit" resolves to "10013".
            // Any other message falls back to this exception's own code and message.
            String subErrorCode = ErrorCode.map.inverse().get(subErrorMessage);
            if(subErrorCode == null) {
                subErrorCode = this.getErrorCode();
                subErrorMessage = this.getMessage();
            }

            String param =  (v.getPropertyPath() != null) ? v.getPropertyPath().toString() : null;
            // An empty or blank path becomes null.
            param = StringUtils.trimToNull(param);
            Object value = v.getInvalidValue();
            // An invalid value that is not a string, such as a whole bean, is not echoed back as
            // input.
            String input = (value != null && value instanceof String) ? value.toString() : null;
            errors.add(new ErrorEntry(subErrorCode, subErrorMessage, param, input));
        }
    }

}
