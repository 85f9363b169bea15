/*
 * Gives one shared JaxbParser for process-instance-criteria documents, created on the first
 * getInstance call. The synchronized getInstance means concurrent first calls still create only
 * one instance. The private constructor blocks other instances, and getBoundClasses names
 * ProcessInstanceCriteria as the root class to bind.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.parser.JaxbParser;

public class ProcessInstanceCriteriaParser extends JaxbParser<ProcessInstanceCriteria> {

    private static ProcessInstanceCriteriaParser singleton = null;

    public static synchronized ProcessInstanceCriteriaParser getInstance() {
        if (null == singleton) {
            singleton = new ProcessInstanceCriteriaParser();
        }
        return singleton;
    }

    private ProcessInstanceCriteriaParser() {
        super();
    }

    @Override
    protected Class[] getBoundClasses() {
        // Only the root class is listed. The criteria classes are reached through its element
        // references.
        return new Class[] { ProcessInstanceCriteria.class };
    }
}
