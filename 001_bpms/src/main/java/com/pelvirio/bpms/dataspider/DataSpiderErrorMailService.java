/*
 * Sends the error mail for a failed integration event: it makes the exception's parameter maps
 * readable, puts the exception and event into the template arguments under "exception" and "ei",
 * and hands them to the inherited mail sender for the process model.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.event.DefaultProcessErrorMailService;
import com.pelvirio.bpms.core.model.EventInstance;

import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 中間イベント「エラー」が発生したときのメール
 */
@Component
public class DataSpiderErrorMailService extends DefaultProcessErrorMailService {

	public void send(EventInstance ei, DataSpiderEventException e) {
		send("intermediateEventMessageThrowDataSpiderError", e, ei);
	}

	private void send(String template, DataSpiderEventException exception, EventInstance ei) {
		// Rewrites the exception's send and receive maps in place before the template reads them,
		// so binary and date values show up as text.
		exception.convertReadable();
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("exception", exception);
		arguments.put("ei", ei);
		send(template, arguments, ei.getProcessInstance().getProcessModelInfo());
	}
}
