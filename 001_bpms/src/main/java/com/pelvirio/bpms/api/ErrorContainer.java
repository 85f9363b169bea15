/*
 * Holds the list of ErrorEntry objects for one error response.
 */
package com.pelvirio.bpms.api;

import java.util.ArrayList;
import java.util.List;

public class ErrorContainer {
    
    private List<ErrorEntry> errors = new ArrayList<ErrorEntry>();

    public ErrorContainer() {
    }

    public ErrorContainer(ErrorEntry errorEntry) {
        this.add(errorEntry);
    }

    public ErrorContainer(List<ErrorEntry> errorList) {
        // Copies the elements, so later changes to errorList do not show here.
        errors.addAll(errorList);
    }

    public void add(ErrorEntry errorEntry) {
        errors.add(errorEntry);
    }
    
    public List<ErrorEntry> getErrors() {
        return errors;
    }

    /**
     * Unlike the list constructor, this keeps the given list itself, not a copy.
     */
    public void setErrors(List<ErrorEntry> errors) {
        this.errors = errors;
    }

    
    
}
