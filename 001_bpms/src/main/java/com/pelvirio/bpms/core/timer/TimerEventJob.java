/*
 * Quartz job that starts a process from a timer start event. It reads the nodeId from the job data
 * and passes it to StartEventService.timerStart.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.event.StartEventService;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class TimerEventJob extends SpringJob {

	private static final Logger log = LoggerFactory.getLogger(TimerEventJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		// The scheduler stores nodeId with putAsString, so getLongValue parses it back from that
		// string form.
		long nodeId = jobDataMap.getLongValue("nodeId");
		if (log.isInfoEnabled()) {
			log.info("TimerEvent を起動します。nodeId:" + nodeId);
		}

		ApplicationContext applicationContext = this.getApplicationContext(context);

		try {
			StartEventService startEventService = applicationContext
			        .getBean(StartEventService.class);
			startEventService.timerStart(nodeId);
		} catch (RuntimeException e) {
			if (log.isInfoEnabled()) {
				log.info("TimerEvent の起動に失敗しました。nodeId:" + nodeId, e);
			}
			throw new JobExecutionException(e);
		}
		if (log.isInfoEnabled()) {
			log.info("TimerEvent を終了します。nodeId:" + nodeId);
		}

	}
}
