/*
 * Request-scoped Spring bean named "sp-pe-processInstanceAction" that extends the pe
 * ProcessInstanceAction with a start-confirmation step. startConfirm loads the startable activity
 * view for the current activity id, and getStartableActivity exposes it to the view.
 */
package com.pelvirio.bpms.userweb.sp.pe;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.model.StartableActivityView;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("sp-pe-processInstanceAction")
@Scope(value = "request")
public class ProcessInstanceAction extends com.pelvirio.bpms.userweb.pe.action.ProcessInstanceAction {

    @Autowired private PeQbpmContext peQbpmContext;

    private StartableActivityView startableActivity;

    public String startConfirm() throws LicenseException {
        // Runs first, so the view is never loaded when the inherited start check throws.
        this.checkStartable();
        startableActivity = peQbpmContext.findStartableActivityView(getActivityId());
        return SUCCESS;
    }

    public StartableActivityView getStartableActivity() {
        return startableActivity;
    }
}
