package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.QbpmContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;
import org.springframework.context.ApplicationContext;

/**
 * Spring Bean を利用する Quartz の Job にはこのクラスを継承させる。
 * Spring の ApplicationContext は Scheduler のコンテキストから取得してくる。
 */
public abstract class SpringJob implements Job {
	/** Scheduler に登録されている ApplicationContext のキー名 */
	private static final String APPLICATION_CONTEXT_KEY = "applicationContext";
	/**
	 * This cache lasts only as long as the job instance. Quartz's default job factory creates a
	 * new instance for each execution.
	 */
	private ApplicationContext applicationContext;

	/**
	 * Spring の ApplicationContext を JobExecutionContext から取得します。
	 */
	protected ApplicationContext getApplicationContext(JobExecutionContext context) throws JobExecutionException {
		if (this.applicationContext == null) {
			try {
				// The scheduler context must hold the Spring context under "applicationContext".
				// If it does not, the value is null and the line below throws
				// NullPointerException.
				this.applicationContext = (ApplicationContext) context.getScheduler().getContext().get(APPLICATION_CONTEXT_KEY);
			} catch (SchedulerException e) {
				throw new JobExecutionException("ApplicationContext の取得に失敗しました。", e);
			}
			// QbpmContext の初期化を保証します。
			applicationContext.getBean(QbpmContext.class);
		}
		return applicationContext;
	}
}
