/*
 * Finds the users matched by an allocation rule. The request sets allocationRuleXml, and
 * viewMatchQusersXml asks the context for the matching users as an XML string and exposes its
 * UTF-8 bytes through getInputStream for a stream result.
 */
package com.pelvirio.bpms.userweb.api.pmm;

import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.JAXBException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "api-pmm-qorganizationAction")
@Scope("request")
public class QorganizationAction extends ActionSupport {

  @Autowired
  private PmmQbpmContext pmmQbpmContext;
  
  private String allocationRuleXml;
  private InputStream inputStream;

  public void setAllocationRuleXml(String allocationRuleXml) {
    this.allocationRuleXml = allocationRuleXml;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String viewMatchQusersXml() throws ParseException, JAXBException {
    String xml = pmmQbpmContext.findMatchQusersAsXml(allocationRuleXml);

    try {
      inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
      return SUCCESS;
    } catch (UnsupportedEncodingException e) {
      // UTF-8 support is required of every Java platform, so this wrap into an Error is not
      // expected to run.
      throw new IOError(e);
    }
  }
}
