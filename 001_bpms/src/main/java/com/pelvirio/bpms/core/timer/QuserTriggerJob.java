/*
 * Quartz job that reads a workitem id and a comma-separated list of trigger type names from its
 * job data. It turns the names into a set of trigger types. It then passes both to the workitem
 * notification service, which it looks up in the Spring context that SpringJob takes from the
 * scheduler.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.service.WorkitemNotificationService;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class QuserTriggerJob extends SpringJob {
	private static final Logger log = LoggerFactory.getLogger(QuserTriggerJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		JobDataMap jdmap = context.getJobDetail().getJobDataMap();
		Long workitemId = jdmap.getLong("workitemId");
		// Held in an EnumSet, so a name given twice counts once.
		Set<AbstractTrigger.TriggerType> triggerTypes = EnumSet.noneOf(AbstractTrigger.TriggerType.class);
		String triggerTypeStr = jdmap.getString("triggerType");
		// Empty tokens are dropped, so "A,,B" yields two names. Each name must match an enum
		// constant exactly, with no trimming, so "A, B" fails on " B" before any notification is
		// sent.
		for (String triggerType : StringUtils.split(triggerTypeStr, ',')) {
			triggerTypes.add(AbstractTrigger.TriggerType.valueOf(triggerType));
		}
		if (log.isInfoEnabled()) {
			log.info("QuserTriggerJob を起動します。workitemId:" + workitemId + " triggerType:" + triggerTypeStr);
		}

		ApplicationContext context2 = getApplicationContext(context);
		@SuppressWarnings("unused")
		QbpmContext qbpmContext = context2.getBean(QbpmContext.class);

		WorkitemNotificationService workitemNotificationService
			= (WorkitemNotificationService) context2.getBean("workitemNotificationService");
		// Both the trigger types and the workitem id come only from this job's data map.
		workitemNotificationService.notifyQuserTriggerOnTimelimit(triggerTypes, workitemId);

		if (log.isInfoEnabled()) {
			log.info("QuserTriggerJob を終了します。workitemId:" + workitemId + " triggerType:" + triggerTypeStr);
		}

	}

}
