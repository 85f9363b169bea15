/*
 * Sends a templated error mail to the people responsible for a process. These are the process
 * instance managers of the given process model, or the system administrators when there are none
 * or no model is given. send picks the recipients, groups them by locale, renders one message per
 * locale and enqueues it. Picking recipients also writes an "authorization" message key into the
 * caller's arguments map, which every rendered message then shares.
 */
package com.pelvirio.bpms.core.event;

import com.google.common.base.Objects;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.SystemAuthority;
import com.pelvirio.bpms.mail.EmailAddress;
import com.pelvirio.bpms.mail.EmailAddressType;
import com.pelvirio.bpms.mail.EmailBuildException;
import com.pelvirio.bpms.mail.EmailMessage;
import com.pelvirio.bpms.mail.EmailMessageProducer;
import com.pelvirio.bpms.mail.EmailService;
import com.pelvirio.bpms.mail.MailFormat;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class DefaultProcessErrorMailService {

	private static final Logger log =
			LoggerFactory.getLogger(DefaultProcessErrorMailService.class);

	@Autowired
	private EmailService emailService;

	@Autowired
	private EmailMessageProducer emailMessageProducer;

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	@Autowired
	private QuserDao quserDao;

	public void send(String template, Map<String, Object> arguments, ProcessModelInfo processModelInfo) {
		// Runs before any rendering because it puts the matching "authorization" key into
		// arguments.
		List<Quser> recipients = this.getRecipients(processModelInfo, arguments);
		// When nobody qualifies, no message is built at all.
		if (recipients.isEmpty()) {
			return;
		}

		// One message is built per locale, which the template gets as "locale". Users without a
		// locale share Locale.ROOT, and a user listed twice is mailed once.
		Multimap<Locale, Quser> recipientMap = HashMultimap.create();
		for (Quser quser: recipients) {
			recipientMap.put(Objects.firstNonNull(quser.getLocale(), Locale.ROOT), quser);
		}

		for (Locale locale: recipientMap.keySet()) {
			try {
				// This writes into the caller's map, so after the loop it holds the last locale
				// handled; HashMultimap gives no fixed key order.
				arguments.put("locale", locale);
				EmailMessage emailMessage = emailMessageProducer.produce(template, locale, MailFormat.PLAIN, arguments);

				for (Quser quser: recipientMap.get(locale)) {
					this.addEmailAddress(emailMessage, quser, EmailAddressType.To);
				}

				emailService.enqueue(emailMessage);
			} catch (EmailBuildException cve) {
				log.error(new StringBuilder("an error occured while building a email. locale: ")
					.append(locale.toString()).toString(), cve);
			}
		}
	}

	/**
	 * Example: a model with two PROCESS_INSTANCE_MANAGER users returns those two with the manager
	 * key; a null model or zero managers returns every SYSTEM_ADMINISTRATOR with the administrator
	 * key.
	 */
	private List<Quser> getRecipients(ProcessModelInfo processModelInfo, Map<String, Object> arguments) {
		// Add Process Instance Admin
		if (processModelInfo != null) {
			List<Quser> processManagers =
					quserDao.findByProcessAuthorityAndProcessModelInfo(ProcessAuthority.Type.PROCESS_INSTANCE_MANAGER, processModelInfo);
			if (processManagers.size() > 0) {
				arguments.put("authorization", ProcessAuthority.Type.PROCESS_INSTANCE_MANAGER.messageKey());
				return processManagers;
			}
		}

		// Add system administrator
		arguments.put("authorization", SystemAuthority.Type.SYSTEM_ADMINISTRATOR.messageKey());
		return quserDao.findBySystemAuthority(SystemAuthority.Type.SYSTEM_ADMINISTRATOR);
	}

	/**
	 * Builds one recipient entry from the user's email and name with the given address type.
	 */
	private void addEmailAddress(EmailMessage emailMessage, Quser quser, EmailAddressType type) {
		EmailAddress emailAddress = new EmailAddress();
		emailAddress.setEmailAddress(quser.getEmail());
		emailAddress.setFullName(quser.getName());
		emailAddress.setAddressType(type);
		emailMessage.addRecipient(emailAddress);
	}
}
