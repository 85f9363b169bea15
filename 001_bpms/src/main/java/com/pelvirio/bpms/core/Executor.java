/*
 * Stores workflow runtime objects, namely workitems, event instances, tokens, swimlane instances
 * and process instances, through the QbpmContext that is current when the Executor is built. The
 * token constructor takes the process instance from the token. Each persist overload picks add or
 * update from the object's id alone.
 */
package com.pelvirio.bpms.core;

import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.SwimlaneInstance;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.Workitem;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Executor {

  private static Log log = LogFactory.getLog(Executor.class);

  private ProcessInstance process;
  private QbpmContext context;

  public Executor(Token token) {
    this.process = token.getProcessInstance();
    // The context is captured once here, so later persist calls use it even if the current context
    // changes.
    this.context = QbpmConfiguration.getCurrentQbpmContext();
  }

  public Executor(ProcessInstance processInstance) {
    this.process = processInstance;
    this.context = QbpmConfiguration.getCurrentQbpmContext();
  }

  public void notifyFinishProcess() {
    log.info("process finished");
  }

  public void persist(Workitem workitem) {
    // A null id marks an object not yet stored, so it is added; any other id means update. The
    // overloads below follow the same rule.
    if (workitem.getId() == null) {
      context.add(workitem);
    } else {
      context.update(workitem);
    }
  }

  public void persist(EventInstance eventInstance) {
    if (eventInstance.getId() == null) {
      context.add(eventInstance);
    } else {
      context.update(eventInstance);
    }
  }

  public void persist(Token token) {
    if (token.getId() == null) {
      context.add(token);
    } else {
      context.update(token);
    }
  }

  public void persist(SwimlaneInstance swimlaneInstance) {
    if (swimlaneInstance.getId() == null) {
      context.add(swimlaneInstance);
    } else {
      context.update(swimlaneInstance);
    }
  }

  public void persist(ProcessInstance processInstance) {
    if (processInstance.getId() == null) {
      context.add(processInstance);
    } else {
      context.update(processInstance);
    }
  }

}
