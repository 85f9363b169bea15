/*
 * Sends error mails for failed start events, using one template name for message failures and
 * another for timer failures. The exception is passed to the template under the key "exception".
 */
package com.pelvirio.bpms.core.event;

import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.exception.StartEventException;
import com.pelvirio.bpms.core.model.ProcessModelInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StartEventErrorMailService extends DefaultProcessErrorMailService {
	private static final Log log = LogFactory.getLog(StartEventErrorMailService.class);

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	public void sendMessageError(StartEventException e) {
		send("startEventMessageError", e);
	}

	public void sendTimerError(StartEventException e) {
		send("startEventTimerError", e);
	}

	/**
	 * The process model info is looked up only when the exception carries its id. Otherwise null
	 * is handed to the inherited send.
	 */
	private void send(String template, StartEventException e) {
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("exception", e);

		ProcessModelInfo info = null;
		if(e.getProcessModelInfoId() != null) {
			info = processModelInfoDao.find(e.getProcessModelInfoId());
		}
		send(template, arguments, info);
	}
}
