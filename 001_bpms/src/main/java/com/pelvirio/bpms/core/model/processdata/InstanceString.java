/*
 * Holds a plain string value for a process data instance, filling its initial value by evaluating
 * the init text as an expression against the process instance. Copies go through the superclass
 * only between definitions with the same form type. evaluate answers existence checks before it
 * applies any substring checks.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.el.ELUtils;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.DataString;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Process data instance entity for String.
 */
@Entity
@Table(name = "process_data_instance_string")
public class InstanceString extends ProcessDataInstance<String, DataString> {
    /**
     * Logger.
     */
    private static final Log log = LogFactory.getLog(InstanceString.class);

    /**
     * Holding value.
     */
    @Column(length = Constants.DB_STRING_STRING_LENGTH)
    private String value = null;

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public void setInitValue(String initValue, ProcessInstance processInstance) {
        if (initValue == null) {
            this.value = null;
            return;
        }

        // Non-null init text is always passed through ELUtils.evaluate, so it is stored as
        // evaluated, not as written.
        this.value = ELUtils.evaluate(processInstance, initValue);
    }

    @Override
    public boolean copyTo(ProcessDataInstance<String, DataString> target) {
        // Form types are compared with ==; on a mismatch the method returns false without touching
        // the target.
        if (!( target.getProcessDataDefinition().getFormType() == getProcessDataDefinition().getFormType() )) {
            // copy only between the fields of the same form type
            return false;
        }
        return super.copyTo(target);
    }

    @Override
    public boolean evaluate(DataRule dataRule) {
        if (dataRule == null || dataRule.getOperator() == null) {
            return false;
        }

        // EXISTS and NOTEXISTS depend only on null, so an empty string counts as existing.
        switch (dataRule.getOperator()) {
        case EXISTS:
            if (value == null) {
                return false;
            } else {
                return true;
            }

        case NOTEXISTS:
            if (value == null) {
                return true;
            } else {
                return false;
            }

        default:
            break;
        }

        // The substring operators need both a stored value and a rule value; either being null
        // gives false.
        if (value == null || dataRule.getValue() == null) {
            return false;
        }

        // Checks are case-sensitive: "Order-123" starts with "Order" but not with "order". An
        // empty rule value matches any non-null value.
        switch (dataRule.getOperator()) {
        case STRING_CONTAINS:
            return value.contains(dataRule.getValue());
        case STRING_STARTSWITH:
            return value.startsWith(dataRule.getValue());
        case STRING_ENDSWITH:
            return value.endsWith(dataRule.getValue());
        }

        // Any operator not handled above, such as EQUAL, evaluates to false.
        return false;
    }
}
