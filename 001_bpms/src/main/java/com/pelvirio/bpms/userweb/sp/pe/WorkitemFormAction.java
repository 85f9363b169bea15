/*
 * Request-scoped Spring bean named "sp-pe-workitemFormAction" that extends the api
 * WorkitemFormAction. view loads the workitem into the form model without validation.
 * saveWithValidation saves the submitted input and picks its result by the model's save-only flag.
 */
package com.pelvirio.bpms.userweb.sp.pe;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.security.AuthorityViolationException;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("sp-pe-workitemFormAction")
@Scope(value = "request")
public class WorkitemFormAction extends com.pelvirio.bpms.userweb.api.pe.WorkitemFormAction {

    @Autowired private PeQbpmContext peQbpmContext;

    @SkipValidation
    public String view() {
        peQbpmContext.executeWorkitem(this.workitemId, this.getModel());
        return SUCCESS;
    }

    public String saveWithValidation() throws AuthorityViolationException, ParseException {
        // On the save-only path it calls the three-argument save with false, then executes the
        // workitem again so the model is reloaded, and returns "saveOnly" with a saved message.
        // The other path uses the two-argument save and returns SUCCESS.
        if (this.getModel().isSaveOnly()) {
            peQbpmContext.saveInputData(workitemId, this.getModel(), false);
            peQbpmContext.executeWorkitem(this.workitemId, this.getModel());
            addMessage(getText("message.pe.Workitem.Form.saved"));
            return "saveOnly";
        } else {
            peQbpmContext.saveInputData(workitemId, this.getModel());
            return SUCCESS;
        }
    }
}
