/*
 * Spring bean that rebuilds every timer-event schedule once its dependencies are injected. It does
 * this by calling the scheduler service's refreshAll, so the Quartz jobs are set up again at
 * startup.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.service.ApplicationDataInitializer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class TimerEventSchedulerRefreshServiceImpl implements TimerEventSchedulerRefreshService, InitializingBean {
	@Autowired
	private ApplicationDataInitializer applicationDataInitializer;
	@Autowired
	private TimerEventSchedulerService timerEventSchedulerService;

	/**
	 * アプリケーションのSpring Context起動完了時に有効化されているアプリケーション、Timer の Quartz Scheduler を起動時に設定します。
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		// Runs during bean initialization, so a ParseException or SchedulerException thrown here
		// fails context startup.
		timerEventSchedulerService.refreshAll();
	}

}
