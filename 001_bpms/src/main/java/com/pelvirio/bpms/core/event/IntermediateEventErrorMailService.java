/*
 * Builds error mails for intermediate message events and passes them to the inherited send. The
 * throw path is keyed to an event instance; the receive path is keyed to an exception that may
 * carry a process instance id. Each path fills its own arguments map for its own template.
 * Recipients are found through the process model reached from the event or the instance.
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.exception.IntermediateMessageReceiveEventException;
import com.pelvirio.bpms.core.model.EventInstance;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.mail.EmailBuildException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.HttpResponseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.stereotype.Component;

@Component
public class IntermediateEventErrorMailService extends DefaultProcessErrorMailService {
	private static final Log log = LogFactory.getLog(IntermediateEventErrorMailService.class);

	@Autowired
	private ProcessInstanceDao processInstanceDao;

	@Autowired
	private MessageSource messageSource;

	public void sendMessageThrow(EventInstance ei, Throwable cause) {
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("ei", ei);

		// An HTTP response error is passed as a whole under "response" so the template can show
		// its details.
		if (cause instanceof HttpResponseException) {
			// produce response information
			arguments.put("response", cause);
		}

		if (cause instanceof EmailBuildException) {
			EmailBuildException ebe = (EmailBuildException) cause;
			String messageKey = ebe.getMessageKey();
			// The lookup only checks that the key resolves in the default locale, and its result
			// is discarded. An unknown key is replaced on the exception object itself before the
			// exception goes into the arguments.
			try {
				messageSource.getMessage(messageKey, new Object[]{}, Locale.getDefault());

			} catch (NoSuchMessageException nsme) {
				// The message key is unknown, so fall back to the default message key.
				ebe.setMessageKey("message.mail.EmailBuildException");

			}
			arguments.put("mail", ebe);
			// the template prints the key's text in each recipient's language ("locale")
			arguments.put("messageSource", messageSource);
		}

		// The model is reached through the event's process instance, so the managers of that
		// process are preferred as recipients.
		this.send("intermediateEventMessageThrowError", arguments, ei.getProcessInstance().getProcessModelInfo());
	}

	public void sendMessageReceive(IntermediateMessageReceiveEventException exception) {
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("exception", exception);

		// Stays null when the exception has no id or no instance is found, and send then mails the
		// system administrators.
		ProcessModelInfo processModelInfo = null;
		if (exception.getProcessInstanceId() != null) {
			ProcessInstance pi = processInstanceDao.find(exception.getProcessInstanceId());
			processModelInfo = (pi != null ? pi.getProcessModelInfo() : null);
		}

		this.send("intermediateEventMessageReceiveError", arguments, processModelInfo);
	}
}
