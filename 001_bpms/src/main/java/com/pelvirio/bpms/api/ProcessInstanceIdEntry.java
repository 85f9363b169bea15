/*
 * Carries a process instance id as received text, checked to be non-null and a positive long. Both
 * constraints use the message InvalidProcessInstanceId, which ValidationException maps to code
 * 10014. getProcessInstanceIdAsLong converts the text for use.
 */
package com.pelvirio.bpms.api;

import com.pelvirio.bpms.util.StringUtils;

import javax.validation.constraints.NotNull;

public class ProcessInstanceIdEntry {

    @NotNull(message = "InvalidProcessInstanceId")
    @PositiveLong(message = "InvalidProcessInstanceId")
    private String processInstanceId;

    public ProcessInstanceIdEntry() {
    }

    public ProcessInstanceIdEntry(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getProcessInstanceIdAsLong() {
        return StringUtils.asLong(processInstanceId);
    }

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
