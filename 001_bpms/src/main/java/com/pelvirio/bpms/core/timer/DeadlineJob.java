/*
 * Quartz job that reads a workitemId from its job data and passes it to the WorkitemTimeoutService
 * bean. It gets that bean from the Spring context that SpringJob supplies.
 */
package com.pelvirio.bpms.core.timer;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class DeadlineJob extends SpringJob {

	private static final Logger log = LoggerFactory.getLogger(DeadlineJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		Long workitemId = jobDataMap.getLong("workitemId");

		if (log.isInfoEnabled()) {
			log.info("DeadlineJob を起動します。workitemId:" + workitemId);
		}

		try {
			// SpringのApplicationContextを取得してWorkitemTimeoutServiceを生成して、workItemId を渡して処理を実行
			ApplicationContext applicationContext = this.getApplicationContext(context);
			WorkitemTimeoutService workitemTimeoutService = applicationContext
			        .getBean(WorkitemTimeoutService.class);
			workitemTimeoutService.execute(workitemId);
		} catch (Exception e) {
			throw new JobExecutionException(e);
		}

		if (log.isInfoEnabled()) {
			log.info("DeadlineJob を終了します。workitemId:" + workitemId);
		}
	}

}
