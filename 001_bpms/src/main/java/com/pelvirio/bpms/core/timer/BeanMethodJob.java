package com.pelvirio.bpms.core.timer;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.springframework.util.MethodInvoker;

/**
 * Calls a method without arguments on a bean of the Spring context, one run at a time. The job's data names
 * the bean and the method as strings ("targetBean", "targetMethod"), so the scheduler can keep the job in its
 * database.
 */
public class BeanMethodJob extends SpringJob implements StatefulJob {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		MethodInvoker invoker = new MethodInvoker();
		invoker.setTargetObject(getApplicationContext(context).getBean(jobDataMap.getString("targetBean")));
		invoker.setTargetMethod(jobDataMap.getString("targetMethod"));
		try {
			invoker.prepare();
			invoker.invoke();
		} catch (Exception e) {
			throw new JobExecutionException(e);
		}
	}
}
