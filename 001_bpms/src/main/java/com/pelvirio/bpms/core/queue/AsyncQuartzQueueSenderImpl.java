/*
 * Turns each message into a one-shot Quartz job whose listener runs on a scheduler thread at least
 * 2.5 seconds later. sendMessage stores each message entry under a prefixed key and stores the
 * queue name under the job's own name. NotifyMessageJob reverses this, finds the listener through
 * the AsyncQuartzQueueSender bean and tries delivery up to five times. afterPropertiesSet must run
 * before sendMessage.
 */
package com.pelvirio.bpms.core.queue;

import com.pelvirio.bpms.core.timer.Priority;
import com.pelvirio.bpms.core.timer.SpringJob;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * AsyncQuartzQueueSenderImpl send a message on queue to Quartz
 * The message is scheduled and executed at later time
 * Message is like a map of key-value
 */
public class AsyncQuartzQueueSenderImpl extends AbstractQueueSender implements AsyncQuartzQueueSender, InitializingBean {

	static final Logger log = LoggerFactory.getLogger(AsyncQuartzQueueSenderImpl.class);

	/**
	 * Class.toString adds "class " before the name, so the jobName key holding the queue name
	 * never starts with this prefix.
	 */
	static final String KEY_PREFEX = AsyncQuartzQueueSenderImpl.class.toString();
	@Autowired
	private Scheduler scheduler;

	/**
	 * Null until afterPropertiesSet runs.
	 */
	private Random random;

	// You should not modify lastTriggerTime out of nextFireDate().
	private long lastTriggerTime = System.currentTimeMillis();
	// shortest period between a previous trigger and a new one
	private static final long JOB_MIN_INTERVAL = 500;
	// shortest period between current system time and the first trigger
	private static final long JOB_MIN_AFTER_NOW = 2000;

	public void afterPropertiesSet() throws Exception {
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * The firing time for the next Job.
	 */
	private synchronized Date nextFireDate() {
		// Example: lastTriggerTime 9000, now 10000 gives max(9000, 12000) + 500 = 12500, and a
		// second call in the same millisecond gives 13000. synchronized keeps concurrent senders
		// apart.
		lastTriggerTime = Math.max(lastTriggerTime, System.currentTimeMillis() + JOB_MIN_AFTER_NOW) + JOB_MIN_INTERVAL;
		return new Date(lastTriggerTime);
	}

	@Transactional
	public void sendMessage(final String queueName, final Map<String, String> message) {
		String jobGroupName = getJobGroupName(queueName);
		String triggerGroupName = jobGroupName;
		// nextInt may be negative or repeat, and a repeated name makes scheduleJob fail as
		// MessagingException.
		String jobName = jobGroupName + random.nextInt(); // it includes jobGroupName in itself.
		String triggerName = jobName;

		// The job is non-durable, so Quartz deletes it once its single trigger completes, and
		// recovery is requested.
		JobDetail job = new JobDetail(jobName, jobGroupName, NotifyMessageJob.class, false, false, true);
		for (Map.Entry<String, String> entry : message.entrySet()) {
			job.getJobDataMap().put(KEY_PREFEX + entry.getKey(), entry.getValue());
		}
		job.getJobDataMap().put(jobName, queueName); // queueName is stashed under the job name
		Trigger trigger = new SimpleTrigger(triggerName, triggerGroupName, nextFireDate());
		trigger.setPriority(Priority.MESSAGE_QUEUE);
		try {
			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			throw new MessagingException(e);
		}
		if (log.isInfoEnabled()) {
			log.info("scheduleJob JobName:" + jobName + " schedule:" + ((SimpleTrigger) trigger).getNextFireTime());
		}
	}

	private String getJobGroupName(final String queueName) {
		return AsyncQuartzQueueSenderImpl.class.getCanonicalName() + queueName;
	}

	public static class NotifyMessageJob extends SpringJob {

		public void execute(JobExecutionContext jobContext) throws JobExecutionException {
			final String jobFullName = jobContext.getJobDetail().getFullName();
			if (log.isInfoEnabled()) {
				log.info("start:" + jobFullName);
			}
			JobDataMap jobDataMap = jobContext.getJobDetail().getJobDataMap();
			String queueName = (String) jobDataMap.remove(jobContext.getJobDetail().getName());
			Map<String, String> message = extractMessage(jobDataMap);

			// The listener is looked up when the job fires, not when the message is sent.
			AsyncQuartzQueueSender queueSender = getApplicationContext(jobContext).getBean(AsyncQuartzQueueSender.class);
			boolean succeeded = false;
			// If no listener is registered, the attempt still counts as success.
			for (int i = 0; i < 5; ++i) {
				try {
					MessageListener messageListener = queueSender.getMessageLisetener(queueName);
					if (messageListener != null) {
						messageListener.onMessage(message);
					}
					succeeded = true;
					break;
				} catch (RuntimeException e) {
					// After each failure the job waits 0–10000 ms, including after the fifth
					// attempt.
					long waitingTime = Math.round(Math.random() * 10000); // within 10 sec.
					log.warn(e.getMessage(), e);
					log.info("job failed(retry=" + i + "). Try to wait " + waitingTime + "ms and refire. :" + jobFullName);
					try {
						Thread.sleep(waitingTime);
					} catch (InterruptedException ignore) {
						// NOP
					}
				}
			}
			if (!succeeded) {
				log.error("Too many failures. Aborting... :" + jobFullName);
				// Passing false tells Quartz not to re-execute the job immediately.
				throw new JobExecutionException(false); // refire = false
			}
			if (log.isInfoEnabled()) {
				log.info("end:" + jobFullName);
			}
		}
	}
	/**
	 * Keeps only keys that start with KEY_PREFEX and strips the prefix, so KEY_PREFEX+"a"=1 comes
	 * back as a=1.
	 */
	public static Map<String, String> extractMessage(JobDataMap jobDataMap) {
		Map<String, String> message = new HashMap<String, String>();
		for (Object keyObj : jobDataMap.keySet()) {
			String key = (String) keyObj;
			if (key.startsWith(KEY_PREFEX)) {
				message.put(key.substring(KEY_PREFEX.length()), jobDataMap.getString(key));
			}
		}
		return message;
	}
	@SuppressWarnings("unchecked")
	public List<Trigger> findTriggersOnQueue(String queueName) {
		List<Trigger> result = new LinkedList<Trigger>();
		try {
			String jobGroupName = getJobGroupName(queueName);
			// Triggers share the job group, which is derived from the queue name.
			for (String tn : scheduler.getTriggerNames(jobGroupName)) {
				Trigger trigger = scheduler.getTrigger(tn, jobGroupName);
				result.add(trigger);
			}
		} catch (SchedulerException e) {
			// On error, whatever was collected so far is returned.
			if (log.isErrorEnabled()) {
				log.error(e.getMessage(), e);
			}
		}
		return result;
	}
}
