package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.model.Workitem;

import java.text.ParseException;

import org.quartz.SchedulerException;

/**
 * Contract for adding and removing the Quartz schedule of one workitem's timeout; only adding can
 * also fail with a ParseException.
 */
public interface WorkitemTimeoutSchedulerService {

	/**
	 * WorkitemTimeout のスケジュールを登録します。
	 */
	public void addJob(final Workitem workitem) throws ParseException, SchedulerException;

	/**
	 * WorkitemTimeout のスケジュールを削除します。
	 */
	public void removeJob(final Workitem workitem) throws SchedulerException;

}
