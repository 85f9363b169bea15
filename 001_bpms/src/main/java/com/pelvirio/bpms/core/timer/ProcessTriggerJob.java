/*
 * Quartz job that fires the time-limit process trigger for one workitem. It reads the workitemId
 * from the job data, gets the context through SpringJob, looks up the notification service and
 * passes the id on. No exception is caught, so any failure propagates to Quartz.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.service.WorkitemNotificationService;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class ProcessTriggerJob extends SpringJob {

	private static final Logger log = LoggerFactory.getLogger(ProcessTriggerJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		Long workitemId = jobDataMap.getLong("workitemId");

		if (log.isInfoEnabled()) {
			log.info("ProcessTriggerJob を起動します。workitemId:" + workitemId);
		}

		ApplicationContext applicationContext = this.getApplicationContext(context);
		// QbpmContext を先に取得しておく
		applicationContext.getBean(QbpmContext.class);
		// This bean is looked up by name rather than by type, so it depends on that bean name
		// being defined.
		WorkitemNotificationService workitemNotificationService = (WorkitemNotificationService) applicationContext
		        .getBean("workitemNotificationService");
		workitemNotificationService.notifyProcessTriggerOnTimeLimit(workitemId);

		if (log.isInfoEnabled()) {
			log.info("ProcessTriggerJob を終了します。workitemId:" + workitemId);
		}
	}

}
