/*
 * Handles process model XML by id. viewXml streams the stored model as XML, update merges
 * submitted XML into the model with that id and keeps the result for getProcessModel, and
 * validateXml streams the outcome of validating submitted XML. The setters must be filled from the
 * request before an action method runs. Both id-based methods reject a missing or negative id with
 * IllegalArgumentException, so 0 passes while null or -1 fails.
 */
package com.pelvirio.bpms.userweb.api.pmm;

import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.exception.ConcurrentProcessModelModificationException;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.validator.InvalidModelException;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.InputStream;

import org.quartz.SchedulerException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "api-pmm-processModelVersionAction")
@Scope("request")
public class ProcessModelVersionAction extends ActionSupport {

  @Autowired
  private PmmQbpmContext pmmQbpmContext;
  private ProcessModel processModel;
  private Long processModelId;
  private InputStream inputStream;
  private String processModelXml;

  public ProcessModelVersionAction() {
  }

  public String viewXml() throws ParseException {
    if (null==processModelId || processModelId<0) throw new IllegalArgumentException("processModelId >= 0");

    // The context supplies the stream directly; no encoding step happens here.
    inputStream = pmmQbpmContext.findProcessModelAsXml(processModelId);
    return SUCCESS;
  }

  public String update() throws ParseException, java.text.ParseException, SchedulerException,
          InvalidModelException, ConcurrentProcessModelModificationException {
    if (null==processModelId || processModelId<0) throw new IllegalArgumentException("processModelId >= 0");
    processModel = pmmQbpmContext.mergeProcessModel(processModelId, processModelXml);

    return SUCCESS;
  }

  /**
   * Needs no id; a null processModelXml is passed on as is.
   */
  public String validateXml() {
    inputStream = pmmQbpmContext.validateProcessModel(processModelXml);

    return SUCCESS;
  }

  public void setProcessModelId(Long processModelId) {
    this.processModelId = processModelId;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public void setProcessModelXml(String processModelXml) {
    this.processModelXml = processModelXml;
  }

  public ProcessModel getProcessModel() {
    return processModel;
  }
}
