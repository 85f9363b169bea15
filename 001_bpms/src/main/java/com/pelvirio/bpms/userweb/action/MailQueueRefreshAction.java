/*
 * Runs the email queue worker once on the request thread, so the request waits until run returns,
 * then reports SUCCESS.
 */
package com.pelvirio.bpms.userweb.action;

import com.pelvirio.bpms.mail.EmailQueueWorker;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MailQueueRefreshAction extends ActionSupport {

	@Autowired
	private EmailQueueWorker emailQueueWorker;

	public String refresh() {

		emailQueueWorker.run();

		return SUCCESS;
	}
}
