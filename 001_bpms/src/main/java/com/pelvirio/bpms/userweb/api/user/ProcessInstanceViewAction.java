/*
 * Shows one process instance by id. Because the action is ModelDriven, Struts fills the
 * ProcessInstanceIdEntry model from the request; view then validates it, looks the instance up and
 * wraps it in a ProcessInstanceView for getProcessInstance. The lookup goes through the execution
 * context first, and through the management context only on an authority violation.
 */
package com.pelvirio.bpms.userweb.api.user;

import com.opensymphony.xwork2.ModelDriven;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ProcessInstanceIdEntry;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.exception.ProcessInstanceDoesNotExistException;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.web.ActionSupport;

import javax.persistence.EntityNotFoundException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "api-user-processInstanceViewAction")
@Scope("request")
public class ProcessInstanceViewAction extends ActionSupport
        implements ModelDriven<ProcessInstanceIdEntry> {

  @Autowired
  private PeQbpmContext peQbpmContext;
  @Autowired
  private PimQbpmContext pimQbpmContext;
  @Autowired
  private EntryValidator entryValidator;
  // fields for output
  private ProcessInstanceView processInstance;
  /**
   * Created eagerly so getModel never returns null and request parameters have a target before
   * view runs.
   */
  private ProcessInstanceIdEntry model = new ProcessInstanceIdEntry();

  public ProcessInstanceViewAction() {
  }

  public String view() throws ValidationException, ProcessInstanceDoesNotExistException {
    // Runs before the id is converted to a Long, so the entry's constraints are checked on the raw
    // value first.
    entryValidator.validate(model);
    
    Long id = model.getProcessInstanceIdAsLong();
    
    try {
      ProcessInstance pi;
      try {
        pi = peQbpmContext.findProcessInstance(id);
      } catch (AuthorityViolationException e) {
        // fall back to the process instance management context
        pi = pimQbpmContext.findProcessInstance(id);
      }
      
      processInstance = new ProcessInstanceView(pi);

      return SUCCESS;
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
