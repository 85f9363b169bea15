/*
 * Request-scoped action whose statistics call loads the process model info for processModelInfoId
 * through OrQbpmContext.findInvolvedProcessModelInfo for the view to read; the call always returns
 * "success".
 */
package com.pelvirio.bpms.userweb.or.action;

import com.pelvirio.bpms.core.OrQbpmContext;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.web.ActionSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("or-processInstanceAction")
@Scope("request")
public class ProcessInstanceAction extends ActionSupport {
    private static final Logger log = LoggerFactory.getLogger(ProcessInstanceAction.class);

    @Autowired
    private OrQbpmContext orQbpmContext;

    private Long processModelInfoId;
    private ProcessModelInfo processModelInfo;

    public String statistics() {
        // A null or negative id, e.g. -1, skips the lookup and leaves getProcessModelInfo
        // returning null.
        if (processModelInfoId != null && processModelInfoId >= 0) {
            processModelInfo = orQbpmContext.findInvolvedProcessModelInfo(processModelInfoId);
        }
        return "success";
    }

    public void setProcessModelInfoId(Long processModelInfoId) {
        this.processModelInfoId = processModelInfoId;
    }

    public Long getProcessModelInfoId() {
        return this.processModelInfoId;
    }

    public ProcessModelInfo getProcessModelInfo() {
        return processModelInfo;
    }

}
