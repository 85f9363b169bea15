/*
 * Request-scoped error action that answers clients sending an x-client header differently from
 * other requests.
 */
package com.pelvirio.bpms.userweb.action;

import com.pelvirio.bpms.web.ActionSupport;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.interceptor.ServletResponseAware;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("errorAction")
@Scope("request")
public class ErrorAction extends ActionSupport implements ServletRequestAware, ServletResponseAware {

	private HttpServletRequest request;
	private HttpServletResponse response;

	/**
	 * Struts injects the request and response before this runs. With the header present, a 401
	 * carrying the request URL as plain text is written, and "none" tells Struts not to render a
	 * view; without it, "success" selects the configured success result.
	 */
	public String error() throws IOException {
		if (request.getHeader("x-client") != null) {
			// x-client ヘッダ付きのリクエストには 401 とリクエスト URL を返す
			response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			response.setContentType("text/plain");
			PrintWriter writer = response.getWriter();
			writer.println(request.getRequestURL().toString());
			writer.close();
			return "none";
		}
		return "success";
	}

	@Override
	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	@Override
	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

}
