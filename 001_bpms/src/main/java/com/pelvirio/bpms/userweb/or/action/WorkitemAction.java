/*
 * Request-scoped action whose statistics call loads, through OrQbpmContext, the involved process
 * model info named by processModelInfoId and exposes it for the view.
 */
package com.pelvirio.bpms.userweb.or.action;

import com.pelvirio.bpms.core.OrQbpmContext;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("or-workitemAction")
@Scope("request")
public class WorkitemAction extends ActionSupport {

    @Autowired
    private OrQbpmContext orQbpmContext;

    private Long processModelInfoId;
    private ProcessModelInfo processModelInfo;

    public String statistics() {
        // Null or negative ids skip the lookup and leave processModelInfo null, yet the result is
        // still "success".
        if (processModelInfoId != null && processModelInfoId >= 0) {
            processModelInfo = orQbpmContext.findInvolvedProcessModelInfo(processModelInfoId);
        }
        return "success";
    }

    public ProcessModelInfo getProcessModelInfo() {
        return processModelInfo;
    }

    public void setProcessModelInfoId(Long processModelInfoId) {
        this.processModelInfoId = processModelInfoId;
    }

    public Long getProcessModelInfoId() {
        return processModelInfoId;
    }

}
