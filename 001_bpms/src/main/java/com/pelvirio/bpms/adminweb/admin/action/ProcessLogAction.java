/*
 * Admin page for the process log. list() only returns SUCCESS. data() loads one page of entries
 * using start and limit, fills in each entry's display message, and counts all entries for paging.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.model.ProcessLog;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class ProcessLogAction extends ActionSupport {

	@Autowired
	private AdminQbpmContext adminQbpmContext;

	private List<ProcessLog> log;
	private int logCount;

	private int start = 0;
	private int limit = 0;

	public String list() {
		return SUCCESS;
	}

	public String data() {
		log = adminQbpmContext.findProcessLog(start, limit);
		composeMessages();
		logCount = adminQbpmContext.countProcessLog();
		return SUCCESS;
	}

	private void composeMessages() {
		for (ProcessLog aLog : log) {
			// The text key is processlog. followed by the log type, with unknown log type as the
			// default. A null detail is passed as an empty string argument.
			final String key = "processlog." + aLog.getLogType();
			String param = aLog.getDetail();
			
			String message = null;
			if (param == null) {
				message = getText(key, "unknown log type", "");				
			} else {
				message = getText(key, "unknown log type", aLog.getDetail());
			}
			aLog.setMessage(message);
		}
	}
	
	public List<ProcessLog> getLog() {
		return log;
	}

	public int getLogCount() {
		return logCount;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

}
