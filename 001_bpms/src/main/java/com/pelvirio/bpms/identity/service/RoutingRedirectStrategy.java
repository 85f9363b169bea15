/*
 * Redirect strategy that overrides the requested URL based on the servlet path. The first mapping
 * whose key prefixes the current path supplies the redirect target; if none matches, the given URL
 * is used.
 */
package com.pelvirio.bpms.identity.service;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.web.DefaultRedirectStrategy;

public class RoutingRedirectStrategy extends DefaultRedirectStrategy {

  private Map<String, String> mappings;

  @Override
  public void sendRedirect(HttpServletRequest request, HttpServletResponse response, String url)
      throws IOException {

    // Map iteration order decides which of several matching prefixes wins, for example "/OAuth"
    // versus "/OAuth/Login" for the path "/OAuth/Login/show". setMappings must be called before
    // any redirect.
    for (Map.Entry<String, String> entry : mappings.entrySet()) {
      if ( request.getServletPath().startsWith(entry.getKey()) ) {
        super.sendRedirect(request, response, entry.getValue());
        return;
      }
    }
    super.sendRedirect(request, response, url);
  }

  public void setMappings(Map<String, String> mappings) {
    this.mappings = mappings;
  }

}
