/*
 * Serves a scheduler admin page: list calls the timer event scheduler's listJob and returns
 * SUCCESS without keeping any result, so the action exposes no data to the view.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.timer.TimerEventSchedulerService;
import com.pelvirio.bpms.core.timer.WorkitemTimeoutSchedulerService;
import com.pelvirio.bpms.web.ActionSupport;

import javax.annotation.Resource;

@SuppressWarnings("serial")
public class SchedulerAction extends ActionSupport {

    @Resource
    private TimerEventSchedulerService schedulerService;
    @Resource
    private WorkitemTimeoutSchedulerService workitemTimeoutSchedulerService;

    public String list() {
        schedulerService.listJob();
        return SUCCESS;
    }
}
