/*
 * Sends the time-limit notice for a workitem. execute requires a MailAction and builds one
 * plain-text message from the workitemNotificationTimeout template in the current locale. It adds
 * a To address for each listed group that is found, then queues the message on EmailService. The
 * template receives timeBefore -1, the localized TIME_LIMIT trigger type and the workitem.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.timelimit.action.Action;
import com.pelvirio.bpms.core.model.timelimit.action.MailAction;
import com.pelvirio.bpms.core.service.LocaleInitializingService;
import com.pelvirio.bpms.mail.EmailAddress;
import com.pelvirio.bpms.mail.EmailAddressType;
import com.pelvirio.bpms.mail.EmailBuildException;
import com.pelvirio.bpms.mail.EmailMessage;
import com.pelvirio.bpms.mail.EmailMessageProducer;
import com.pelvirio.bpms.mail.EmailService;
import com.pelvirio.bpms.mail.MailFormat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Mails the groups of a MailAction when the workitem's time limit passes, with the mail of the
 * time-limit process trigger. A mail that cannot be built or has no recipient is logged.
 */
public class WorkitemTimeoutMailService extends TimerAction {

	private static final Log log = LogFactory.getLog(WorkitemTimeoutMailService.class);

	@Autowired
	private QgroupDao qgroupDao;

	@Autowired
	private EmailMessageProducer emailMessageProducer;

	@Autowired
	private EmailService emailService;

	@Autowired
	private LocaleInitializingService localeInitializingService;

	public void execute(Action action, Workitem workitem) {
		// Any other Action type is treated as a configuration error: it is logged, and a
		// RuntimeException stops the timer action.
		if (!(action instanceof MailAction)) {
			log.error("このサービスで実行される Action は MailAction でなければいけません。" + action);
			throw new RuntimeException("このサービスで実行される Action は MailAction でなければいけません。" + action);
		}

		Locale locale = localeInitializingService.getLocale();
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("timeBefore", -1);
		arguments.put("triggerType", AbstractTrigger.TriggerType.TIME_LIMIT.toString(locale));
		arguments.put("workitem", workitem);
		try {
			EmailMessage message = emailMessageProducer.produce("workitemNotificationTimeout", locale, MailFormat.PLAIN,
					arguments);
			for (MailAction.Address address : ((MailAction) action).getAddresses()) {
				Qgroup qgroup = qgroupDao.find(address.getGroupId());
				// A group id that finds no group is skipped without logging, so the message can
				// reach enqueue with fewer recipients, or none.
				if (qgroup != null) {
					message.addRecipient(new EmailAddress(EmailAddressType.To, qgroup.getEmail(), qgroup.getName()));
				}
			}
			emailService.enqueue(message);
		} catch (EmailBuildException e) {
			// Only a build failure is caught here; nothing is queued and the caller does not see
			// the exception.
			log.error("an error occurred while building email. " + workitem, e);
		}
	}

}
