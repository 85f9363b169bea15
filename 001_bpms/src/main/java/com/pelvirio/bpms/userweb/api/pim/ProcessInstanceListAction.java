/*
 * Extends the inherited process instance list action so that process data is embedded into the
 * found instances once the list query has run, using the same criteria object.
 */
package com.pelvirio.bpms.userweb.api.pim;

import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.service.ProcessDataService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pim-processInstanceListAction")
@Scope("request")
public class ProcessInstanceListAction extends com.pelvirio.bpms.userweb.pim.action.ProcessInstanceListAction {

    @Autowired
    private ProcessDataService processDataService;

    @Override
    public String list() throws ValidationException {
        final String s = super.list();
        // This runs after super.list(), so criteriaObj is prepared and the instances are loaded by
        // now; the parent's result string is passed back unchanged.
        processDataService.embedProcessData(criteriaObj, getProcessInstances());
        return s;
    }

    @Override
    protected void prepareCriteria() throws ValidationException {
        super.prepareCriteria();
    }

    ProcessInstanceCriteria getCriteriaObj() {
        return criteriaObj;
    }
}
