/*
 * Serves a process model info record as XML: viewXml loads the record by processModelInfoId,
 * marshals it with the parser and exposes the UTF-8 bytes through getInputStream for a stream
 * result to send. Request scope gives each request its own instance, so the id, record and stream
 * fields hold one call's state.
 */
package com.pelvirio.bpms.userweb.api.pmm;

import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.parser.processmodel.ProcessModelInfoParser;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "api-pmm-processModelAction")
@Scope("request")
public class ProcessModelAction extends ActionSupport {

  @Autowired
  private PmmQbpmContext pmmQbpmContext;
  @Autowired
  private ProcessModelInfoParser processModelInfoParser;
  /**
   * Primitive, so an absent request parameter leaves it at 0, and id 0 is what gets looked up.
   */
  private long processModelInfoId;
  private ProcessModelInfo processModelInfo;
  
  private InputStream inputStream;

  public ProcessModelAction() {
  }

  /**
   * Excluded from Struts validation, so the id is used as received.
   */
  @SkipValidation
  public String viewXml() throws ParseException {
    processModelInfo = pmmQbpmContext.findProcessModelInfo(processModelInfoId);

    String xml = processModelInfoParser.marshalProcessModelInfo(processModelInfo);

    try {
      inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
      return SUCCESS;
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run; it turns
      // the checked exception into an Error.
      throw new IOError(e);
    }
  }

  public void setProcessModelInfoId(long processModelInfoId) {
    this.processModelInfoId = processModelInfoId;
  }

  public ProcessModelInfo getProcessModelInfo() {
    return processModelInfo;
  }

  public InputStream getInputStream() {
    return inputStream;
  }
}
