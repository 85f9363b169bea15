/*
 * Shows one process instance, together with its process data when the user may see that data. The
 * request fills the ModelDriven ProcessInstanceIdEntry, and view() validates it before loading the
 * instance with its process data instances. If that load is refused for lack of authority, view()
 * falls back to loading the instance alone. A missing entity on either path becomes a
 * ProcessInstanceDoesNotExistException that carries the id as it was entered.
 */
package com.pelvirio.bpms.userweb.api.pim;

import com.google.common.collect.Lists;
import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ProcessInstanceIdEntry;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.PdvQbpmContext;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.exception.ProcessInstanceDoesNotExistException;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pim-processInstanceViewAction")
@Scope("request")
public class ProcessInstanceViewAction extends ActionSupport implements
        ModelDriven<ProcessInstanceIdEntry> {

    @Autowired
    private PimQbpmContext pimQbpmContext;

    @Autowired
    private PdvQbpmContext pdvQbpmContext;


    @Autowired
    private EntryValidator entryValidator;

    private ProcessInstanceView processInstance;

    /**
     * The entry is created eagerly so that parameter binding through getModel() has an object to
     * fill before view() runs.
     */
    private ProcessInstanceIdEntry model = new ProcessInstanceIdEntry();

    public String view() throws ValidationException, ProcessInstanceDoesNotExistException {

        entryValidator.validate(model);

        final Long id = model.getProcessInstanceIdAsLong();

        // The outer try wraps both lookups, so an EntityNotFoundException from the fallback lookup
        // is translated as well.
        try {
            try {
                // The list starts empty, and whatever the lookup adds to it is what the view
                // receives as process data.
                List<ProcessDataInstance> data = Lists.newArrayList();
                final ProcessInstance pi = pdvQbpmContext.findProcessInstanceAndProcessDataInstances(id, data);
                processInstance = new ProcessInstanceView(pi, data);
            } catch (AuthorityViolationException e) {
                // without authority to view the process data, show the instance alone
                final ProcessInstance pi = pimQbpmContext.findProcessInstance(id);
                processInstance = new ProcessInstanceView(pi);
            }
            return "success";
        } catch (EntityNotFoundException e) {
            throw new ProcessInstanceDoesNotExistException(model.getProcessInstanceId());
        }
    }


    public ProcessInstanceView getProcessInstance() {
        return processInstance;
    }


    @Override
    public ProcessInstanceIdEntry getModel() {
        return model;
    }
}
