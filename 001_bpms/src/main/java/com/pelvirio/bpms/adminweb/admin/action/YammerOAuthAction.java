/*
 * Admin action that takes a Yammer OAuth consumer key and secret, filled in through its setters,
 * and hands both to the Yammer service when update runs.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.userweb.filter.EditionInterceptor;
import com.pelvirio.bpms.web.ActionSupport;
import com.pelvirio.bpms.yammer.YammerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Request scope gives each request its own instance, so one admin's key and secret never carry
 * over to another request.
 */
@Component("admin-yammerOAuthAction")
@Scope("request")
@EditionInterceptor.EditionAccess(allow = { QbpmConfiguration.Edition.SaaS, QbpmConfiguration.Edition.Customized })
public class YammerOAuthAction extends ActionSupport {
@Autowired 
	private YammerService yammerService;
	
	private String consumerKey;
	private String consumerSecret;
	
	public String update() {
		// A field whose setter was not called is passed as null.
		yammerService.setOAuthConsumer(consumerKey, consumerSecret);
		return SUCCESS;
	}
	
	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}
	
	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}
}
