/*
 * Servlet filter that resets the thread's QbpmContext and, when configured, sets one fixed
 * response header on every request before passing it down the chain.
 */
package com.pelvirio.bpms.userweb.filter;

import com.pelvirio.bpms.core.QbpmConfiguration;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class HeaderAppenderFilter implements Filter {

  private FilterConfig config;
  private String headerName;
  private String headerValue;

  /*
   * 初期化
   */
  public void init(FilterConfig filterConfig) throws ServletException {
    this.config = filterConfig;

    String headerParam = config.getInitParameter("header");
    if (headerParam == null) {
      return;
    }
    // The "header" parameter is split at its first colon, so "X-Frame-Options:SAMEORIGIN" gives
    // name "X-Frame-Options" and value "SAMEORIGIN". The value keeps any later colons and any
    // space after the first colon. A parameter without a colon makes substring throw here.
    this.headerName = headerParam.substring(0, headerParam.indexOf(":"));
    this.headerValue = headerParam.substring(headerParam.indexOf(":") + 1);
  }

  public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
    // A request starts without the user that an earlier request left in this Tomcat thread's QbpmContext.
    QbpmConfiguration.getCurrentQbpmContext().clear();

    // Without the init parameter both fields stay null and no header is set.
    if (headerName != null && headerValue != null) {
      HttpServletResponse httpResponse = (HttpServletResponse) res;

      // (?) httpResponse.addHeader と httpResponse.setHeader の違いに注意

      httpResponse.setHeader(headerName, headerValue);
    }
    filterChain.doFilter(req, res);
  }

  public void destroy() {
    this.config = null;
  }
}
