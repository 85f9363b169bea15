/*
 * Serves the system log page. list only returns the page, while data fetches one window of log
 * entries, turns each into a readable message and counts all entries for paging.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.model.SystemLog;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class SystemLogAction extends ActionSupport {

    @Autowired
    private AdminQbpmContext adminQbpmContext;

    private List<SystemLog> log;
    
    private int logCount;

    private int start;
    private int limit;
    
    /**
     * start and limit stay 0 when the request does not set them.
     */
    public SystemLogAction() {
        start = 0;
        limit = 0;
    }
    
    public String list() {
        return SUCCESS;
    }
    
    public String data() {
        log = adminQbpmContext.findSystemLog(start, limit);
        composeMessages();
        logCount = adminQbpmContext.countSystemLog();
        return SUCCESS;
    }
    
    private void composeMessages() {
        for (SystemLog aLog : log) {
            // A log type T gives the key "systemlog.T". If no text exists for that key, the
            // message becomes "unknown log type".
            String key = new StringBuilder("systemlog.").append(aLog.getLogType()).toString();
            String param = aLog.getDetail();
            String message = null;
            if (param == null) {
                // A missing detail is passed to the message as an empty argument.
                message = getText(key, "unknown log type", ""); // 詳細がないとき
            } else {
                message = getText(key, "unknown log type", aLog.getDetail());
            }
            aLog.setMessage(message);
        }
    }

    public List<SystemLog> getLog() {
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
