/*
 * Schedules one-shot Quartz jobs that fire around a workitem's time limit, and removes them again.
 * addJob works out the one-day and one-hour reminder times from the limit. Depending on how close
 * the current time is, it picks separate or combined reminder jobs. It then adds one job for each
 * TIME_LIMIT process trigger of the workitem's node, and finally a deadline job. All jobs of one
 * workitem share a group named from its id, so removeJob can delete them together. adjustStartTime
 * moves start times that have already passed up to now, so no job is scheduled in the past.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.dao.ProcessTriggerDao;
import com.pelvirio.bpms.core.model.AbstractTrigger;
import com.pelvirio.bpms.core.model.ProcessTrigger;
import com.pelvirio.bpms.core.model.Workitem;

import java.text.ParseException;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

/**
 * タイムリミットの発動タイミング直前に割り込みタイマーを仕掛けます。
 */
public class WorkitemTimeoutSchedulerServiceImpl implements
    WorkitemTimeoutSchedulerService {

  private static final Logger log = LoggerFactory
      .getLogger(WorkitemTimeoutSchedulerServiceImpl.class);
  
  /**
   * Quartz scheduler that holds every job registered here; the qualifier picks the bean named
   * scheduler.
   */
  @Autowired
  @Qualifier("scheduler")
  private Scheduler scheduler;
  
  @Autowired
  private ProcessTriggerDao processTriggerDao;

  @Transactional
  @Override
  public void addJob(Workitem workitem) throws ParseException,
      SchedulerException {
    // タイムリミット未指定なら無処理
    if (workitem.getTimeLimitDatetime() == null) {
      return;
    }
    long timeLimit = workitem.getTimeLimitDatetime().getTime();
    // Example: a limit of 10:00 gives oneHourBefore 09:00 and oneDayBefore 10:00 on the previous
    // day.
    long oneHourBefore = timeLimit - 1000L * 60 * 60;
    long oneDayBefore = timeLimit - 1000L * 60 * 60 * 24;

    final long now = System.currentTimeMillis();

    // With now at 08:00 the reminders stay separate: the one-day job is clamped to 08:00 because
    // its time has passed, and the one-hour job fires at 09:00. Between 09:00 and 10:00 a single
    // job carries both reminder types and fires at once.
    if (now <= oneHourBefore) {
      add1DayBeforeJob(workitem, adjustStartTime(oneDayBefore));
      add1HourBeforeJob(workitem, oneHourBefore);
    } else if (now < timeLimit) {
      add1Day1HourBeforeJob(workitem, adjustStartTime(oneHourBefore));
    } else {
      // 現在時刻がタイムリミットを過ぎていたとき
      timeLimit = now; // タイム・リミット・ジョブへの指定
      oneHourBefore = now + 1000L * 30; // 別種のトリガーの起動時刻まで30秒残しに
      // The deadline job then fires now and the combined reminder 30 seconds later;
      // adjustStartTime changes this value only if the clock has already moved past it.
      add1Day1HourBeforeJob(workitem, adjustStartTime(oneHourBefore));
    }

    // Runs in every branch, after the reminder jobs; in the past-due branch the deadline uses now
    // rather than the stored limit.
    addProcessTriggerJob(workitem);
    addDeadlineJob(workitem, timeLimit);
  }

  /**
   * Example: workitem id 42 gives WORKITEM_JOB:42. Every job of that workitem uses this as both
   * its job group and its trigger group, and removeJob depends on that.
   */
  private String getJobGroupName(Workitem workitem) {
    String jobGroupName = new StringBuilder("WORKITEM_JOB:").append(
        workitem.getId().toString()).toString();
    return jobGroupName;
  }

  /**
   * タイム・リミット・ジョブをセットします。
   */
  private void addDeadlineJob(Workitem workitem, long time)
      throws SchedulerException {
    String jobGroupName = getJobGroupName(workitem);
    String triggerGroupName = jobGroupName;
    String jobName =
        new StringBuilder("TIMELIMIT:").append(workitem.getId().toString())
            .toString();
    String triggerName = jobName;
    // Job and trigger share the name TIMELIMIT:<id>; the workitem id goes into the job data as a
    // string for DeadlineJob to read.
    JobDetail job = new JobDetail(jobName, jobGroupName, DeadlineJob.class);
    job.getJobDataMap().putAsString("workitemId", workitem.getId());
    registerJob(triggerGroupName, triggerName, job, time, Priority.WORKITEM_DEADLINE);
  }

  /**
   * プロセストリガーのタイムアウトジョブをセットします。
   */
  private void addProcessTriggerJob(Workitem workitem)
      throws SchedulerException {
    // Only TIME_LIMIT triggers of the node behind the workitem's activity are scheduled; if there
    // are none, no job is added.
    List<ProcessTrigger> processTriggers =
        processTriggerDao.findByTriggerTypeAndNode(
            AbstractTrigger.TriggerType.TIME_LIMIT, workitem.getActivity().getNode());
    if (processTriggers.isEmpty()) {
      return;
    }
    String jobGroupName = getJobGroupName(workitem);
    String triggerGroupName = jobGroupName;

    for (ProcessTrigger processTrigger : processTriggers) {
      // Names use the process trigger id, so each trigger gets its own job within the workitem's
      // group.
      String jobName =
          new StringBuilder("PROCESS_TRIGGER:").append(
              processTrigger.getId().toString()).toString();
      String triggerName = jobName;
      JobDetail job = new JobDetail(jobName, jobGroupName,
          ProcessTriggerJob.class);
      job.getJobDataMap().putAsString("workitemId", workitem.getId());
      // getTimeBefore counts minutes: a limit of 10:00 with 30 gives 09:30, and a time already
      // past becomes now. The limit is non-null here because addJob returned early otherwise.
      long startTime =
          adjustStartTime(workitem.getTimeLimitDatetime().getTime() - 1000L
              * 60 * processTrigger.getTimeBefore());
      registerJob(triggerGroupName, triggerName, job, startTime, Priority.WORKITEM_NOTIFY);
    }
  }

  /**
   * タイム・リミット・トリガーから逆算して１日前ジョブをセットします。
   */
  private void add1DayBeforeJob(Workitem workitem, long time)
      throws SchedulerException {
    addBeforeJob(workitem, time,
        EnumSet.of(AbstractTrigger.TriggerType.TIME_LIMIT_1DAY_BEFORE),
        "QUSER_TRIGGER_1HOUR_BEFORE:");
  }

  /**
   * タイム・リミット・トリガーから逆算して１時間前ジョブをセットします。
   */
  private void add1HourBeforeJob(Workitem workitem, long time)
      throws SchedulerException {
    addBeforeJob(workitem, time,
        EnumSet.of(AbstractTrigger.TriggerType.TIME_LIMIT_1HOUR_BEFORE),
        "QUSER_TRIGGER_1DAY_BEFORE:");
  }

  /**
   * (逆算) 1日前、1時間前に実施のハンドラーをセットしてる。
   */
  private void add1Day1HourBeforeJob(Workitem workitem, long time)
      throws SchedulerException {
    addBeforeJob(workitem, time, EnumSet.of(
        AbstractTrigger.TriggerType.TIME_LIMIT_1DAY_BEFORE,
        AbstractTrigger.TriggerType.TIME_LIMIT_1HOUR_BEFORE),
        "QUSER_TRIGGER_1DAY_1HOUR_BEFORE:");
  }

  private void addBeforeJob(Workitem workitem, long time,
      Set<AbstractTrigger.TriggerType> types,
      String jobNamePrefix) throws SchedulerException {
    String jobGroupName = getJobGroupName(workitem);
    String triggerGroupName = jobGroupName;
    String jobName =
        new StringBuilder(jobNamePrefix).append(workitem.getId().toString())
            .toString();
    String triggerName = jobName;

    JobDetail job = new JobDetail(jobName, jobGroupName,
        QuserTriggerJob.class);
    job.getJobDataMap().putAsString("workitemId", workitem.getId());

    // トリガー種別名をカンマ区切りで格納
    StringBuilder triggerType = new StringBuilder();
    // EnumSet iterates in enum declaration order, so the stored value is the names joined by
    // commas, with no leading or trailing comma; a single type gives just its name.
    for (AbstractTrigger.TriggerType tt : types) {
      if (triggerType.length() != 0) {
        triggerType.append(',');
      }
      triggerType.append(tt.name());
    }
    job.getJobDataMap().put("triggerType", triggerType.toString());
    registerJob(triggerGroupName, triggerName, job, time, Priority.WORKITEM_NOTIFY);
  }

  private void registerJob(String triggerGroupName, String triggerName,
      JobDetail job, long startTime, int priority) throws SchedulerException {
    // A SimpleTrigger built with only a start time fires once at that time; the priority decides
    // which trigger Quartz runs first when several are due together.
    Trigger trigger = new SimpleTrigger(triggerName, triggerGroupName,
        new Date(startTime));
    trigger.setPriority(priority);
    // scheduleJob stores the job and its trigger together; Quartz throws
    // ObjectAlreadyExistsException if a job with the same name already exists in the group.
    scheduler.scheduleJob(job, trigger);
    if (log.isInfoEnabled()) {
      log.info(new StringBuilder("scheduleJob JobName:").append(job.getName())
          .append(" schedule:").append(trigger.getNextFireTime()).toString());
    }
  }

  /**
   * 開始時刻が現在時刻より前なら現在時刻に補正します
   */
  private long adjustStartTime(long startTime) {
    // Example: a start time one hour ago returns the current time; a future time is returned
    // unchanged.
    return Math.max(startTime, System.currentTimeMillis());
  }

  @Override
  @Transactional
  public void removeJob(Workitem workitem) throws SchedulerException {
    String jobGroupName = getJobGroupName(workitem);

    // Deleting a job in Quartz also removes its triggers, so the workitem's pending jobs stop
    // firing.
    for (String jobName : scheduler.getJobNames(jobGroupName)) {
      scheduler.deleteJob(jobName, jobGroupName);
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder("deleteJob JobName:").append(jobName)
            .toString());
      }
    }
    return;
  }

}
