/*
 * Base for form-preset interceptors: it supplies empty lifecycle methods and returnError, which
 * turns an error text into an HTTP 500 response with a stream body.
 */
package com.pelvirio.bpms.userweb.filter;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.Interceptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

public abstract class AbstractFormPresetInterceptor implements Interceptor {
  private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $".split(" ")[1]);

  @Override
  public void destroy() {
  }

  @Override
  public void init() {
  }

  protected String returnError(ActionInvocation invocation, String errorString) {
    ServletActionContext.getResponse().setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

    try {
      // The bytes go on the value stack as "inputStream" for the "error" result to read. Every
      // Java platform must support UTF-8, so the empty catch is not reached in practice.
      InputStream is = new ByteArrayInputStream(errorString.getBytes("UTF-8"));
      invocation.getInvocationContext().getValueStack().set("inputStream", is);
    } catch (UnsupportedEncodingException e) {
    }
    return "error";
  }
}
