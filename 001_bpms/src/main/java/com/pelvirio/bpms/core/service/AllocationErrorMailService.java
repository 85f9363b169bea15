/*
 * Sends a mail, through the inherited send method, reporting that a work item had no offered
 * allocation; the template named workitemNoOfferedAllocated receives the work item and the
 * configured context path.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.event.DefaultProcessErrorMailService;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Workitem;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 配布先がなかったことを通知するためのメール送信サービス
 */
@Component
public class AllocationErrorMailService extends DefaultProcessErrorMailService {

    /**
     * Injected by Spring; supplies the context path passed to the template.
     */
    @Autowired
    private QbpmConfiguration qbpmConfiguration;

    /**
     * 配布先がなかったを通知する
     *
     * @param workitem 作業項目
     */
    public void notifyNoOfferedAllocated(Workitem workitem) {
        Map<String, Object> arguments = new HashMap<String, Object>();
        arguments.put("workitem", workitem);
        arguments.put("contextPath", qbpmConfiguration.getContextPath());
        // Reached through the item's process instance, so neither the work item nor its process
        // instance may be null.
        ProcessModelInfo info = workitem.getProcessInstance().getProcessModelInfo();
        String templateName = "workitemNoOfferedAllocated";
        send(templateName, arguments, info);
    }
}
