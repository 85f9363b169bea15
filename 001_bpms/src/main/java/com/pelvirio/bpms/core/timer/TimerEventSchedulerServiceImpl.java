/*
 * Keeps Quartz cron jobs in step with the timer start events of process models. Each
 * ProcessModelInfo owns one job group. updateJob first clears that group and then schedules one
 * TimerEventJob per cron expression of each timer event in an active model. refreshAll rebuilds
 * the jobs of every model that has an active version, and listJob prints what is scheduled.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.event.TimerStartEventDetail;
import com.pelvirio.bpms.core.service.ProcessModelService;

import java.text.ParseException;
import java.util.Map;
import java.util.Set;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

public class TimerEventSchedulerServiceImpl implements TimerEventSchedulerService, InitializingBean {

	private static final Logger log = LoggerFactory.getLogger(TimerEventSchedulerServiceImpl.class);

	@Autowired
	@Qualifier("scheduler")
	private Scheduler scheduler;

	@Autowired
	private ProcessModelService processModelService;

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	@Autowired
	private ApplicationContext applicationContext;

	private String getJobGroupName(ProcessModelInfo processModelInfo) {
		// Group names are keyed by ProcessModelInfo id, not model id, so every version of a model
		// shares one group.
		return ProcessModelInfo.class.getCanonicalName() + processModelInfo.getId().toString();
	}

	private String getJobName(Event event) {
		// Job names are keyed by node id; updateJob appends the cron index to make them unique.
		return Event.class.getCanonicalName() + event.getNode().getId().toString();
	}

	@Override
	@Transactional
	public void updateJob(ProcessModel processModel) throws ParseException, SchedulerException {

		// Clearing the group first makes an update a replacement; an inactive model ends up with
		// no jobs at all.
		removeJob(processModel.getProcessModelInfo());

		if (!processModel.getState()) {
			log.info("cannot update non-active model <ProcessModelId:" + processModel.getId() + ">");

			return;
		}

		String jobGroupName = getJobGroupName(processModel.getProcessModelInfo());
		String triggerGroupName = jobGroupName;

		for (Event event : processModelService.getTimerEvent(processModel)) {
			String jobNamePrefix = getJobName(event);
			TimerStartEventDetail startEventDetail = (TimerStartEventDetail) event.getDetail();
			for (int i = 0; i < startEventDetail.getCron().size(); ++i) {
				// Each cron entry gets its own job, e.g. node 42 with two expressions yields names
				// ending in "42.0" and "42.1".
				String jobName = jobNamePrefix + "." + i;
				JobDetail job = new JobDetail(jobName, jobGroupName, TimerEventJob.class);
				job.getJobDataMap().putAsString("nodeId", event.getNode().getId());
				String triggerName = jobName;
				// An invalid cron expression throws ParseException here; jobs already scheduled
				// earlier in this loop stay scheduled. The trigger reuses the job's name and
				// group.
				Trigger trigger = new CronTrigger(triggerName, triggerGroupName, startEventDetail.getCron().get(i));
				trigger.setPriority(Priority.TIMER_EVENT);
				log.info("scheduling Job JobName:" + jobName + " schedule:" + ((CronTrigger) trigger).getCronExpression());
				scheduler.scheduleJob(job, trigger);
			}
		}

	}

	@Override
	public void removeJob(ProcessModelInfo processModelInfo) throws SchedulerException {
		String jobGroupName = getJobGroupName(processModelInfo);
		// Deleting a job in Quartz also removes its triggers, so the group is left empty.
		for (String jobName : scheduler.getJobNames(jobGroupName)) {
			scheduler.deleteJob(jobName, jobGroupName);
			log.info("deleteJob JobName:" + jobName);
		}
	}

	@Override
	@Transactional
	public void refreshAll() throws ParseException, SchedulerException {
		log.info("スケジューラを初期化します");
		// The qbpmContext bean is fetched first so that it exists before any model is processed.
		applicationContext.getBean("qbpmContext");

		for (ProcessModelInfo pmi : processModelInfoDao.findAll()) {
			// Only the latest version of a model is scheduled, and only when the model has an
			// active version.
			if (pmi.hasActiveProcessModel()) {
				ProcessModel activeModel = pmi.getLatestProcessModel();
				updateJob(activeModel);
			}
		}
	}

	/**
	 * No initialisation is done here; schedules are built only when refreshAll or updateJob is
	 * called.
	 */
	public void afterPropertiesSet() {
		// do nothing
	}

	/**
	 * Lets configuration replace the autowired scheduler.
	 */
	public void setScheduler(Scheduler scheduler) {
		this.scheduler = scheduler;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void listJob() {
		try {
			for (String tgname : scheduler.getTriggerGroupNames()) {
				for (String tname : scheduler.getTriggerNames(tgname)) {
					Trigger trigger = scheduler.getTrigger(tname, tgname);
					String jgname = trigger.getJobGroup();
					String jname = trigger.getJobName();
					// This is the trigger's own data map; nodeId is stored on the JobDetail map,
					// which is printed below.
					Map jdata = trigger.getJobDataMap();
					Set set = jdata.entrySet();
					for (Object o : set) {
						System.out.println(o);
					}
					System.out.println(trigger);
					JobDetail jobDetail = scheduler.getJobDetail(jname, jgname);
					System.out.println(jobDetail);
					System.out.println(jobDetail.getJobDataMap().get("nodeId"));
				}
			}
		} catch (SchedulerException e) {
			log.error(e.getMessage(), e);
		}
	}
}
