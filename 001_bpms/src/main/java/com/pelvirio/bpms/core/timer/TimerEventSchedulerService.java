/*
 * Contract for managing the Quartz schedules of timer start events per application. updateJob
 * replaces one application's schedule, removeJob deletes it, refreshAll rebuilds them all, and
 * setScheduler supplies the Quartz Scheduler.
 */
package com.pelvirio.bpms.core.timer;

import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;

import java.text.ParseException;

import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.springframework.transaction.annotation.Transactional;

public interface TimerEventSchedulerService {

	/**
	 * TimerStartEvent のスケジュールをアプリケーション単位で登録します。
	 * いまあるスケジュールはリセットされます。
	 *
	 * @param processModel
	 * @throws ParseException
	 * @throws SchedulerException
	 */
	void updateJob(final ProcessModel processModel) throws ParseException, SchedulerException;

	/**
	 * 指定されたアプリケーションに登録されているスケジュールを削除します。
	 *
	 * @param processModelInfo
	 * @throws SchedulerException
	 */
	void removeJob(final ProcessModelInfo processModelInfo) throws SchedulerException;

	/**
	 * Marked transactional on the interface, so a Spring transaction proxy wraps the whole
	 * rebuild.
	 */
	@Transactional
	void refreshAll() throws ParseException, SchedulerException;

	void listJob();

	void setScheduler(Scheduler scheduler);
}
