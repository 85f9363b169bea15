package com.pelvirio.bpms.core.model.processdata;

/**
 * A validation rule of a process data definition, parsed from its validation XML (an AndRule of
 * DataRules). Callers cast it to the rule type they expect.
 */
public interface ValidationRule {
}
