/*
 * Shows database statistics: view asks SystemStatisticsService for them as a string array and
 * exposes that array unchanged through getStatistics. The request-scoped bean starts each request
 * with no statistics loaded.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.service.SystemStatisticsService;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.web.context.WebApplicationContext;

@Component("admin-systemStatisticsAction")
@Scope(WebApplicationContext.SCOPE_REQUEST)
public class SystemStatisticsAction extends ActionSupport {

    @Autowired
    private SystemStatisticsService systemStatisticsService;

    private String[] statistics;
    
    public String view() {
        statistics = systemStatisticsService.getDbStatistics();
        return SUCCESS;
    }

    public String[] getStatistics() {
        return statistics;
    }
}
