/*
 * Adds an errorList action to the inherited workitem list action. It fills the inherited
 * workitemViews with the result of findNoOfferedAllocatedWorkitems and sets resultCount to the
 * size of that list.
 */
package com.pelvirio.bpms.userweb.api.pim;

import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.userweb.pim.action.WorkitemListAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pim-workitemAction")
@Scope("request")
public class WorkitemAction extends WorkitemListAction {

    @Autowired
    private PimQbpmContext pimQbpmContext;

    public String errorList() {
        workitemViews = pimQbpmContext.findNoOfferedAllocatedWorkitems();
        resultCount = workitemViews.size();
        return "success";
    }
}
