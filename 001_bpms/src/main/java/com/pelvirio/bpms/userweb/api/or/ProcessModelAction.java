/*
 * Serves two request-scoped read operations on process models for the current context. list()
 * turns the models that findInvolvedProcessModelInfos returns into view objects. statistics()
 * fetches per-model statistics for one year and month and defaults any unset part of that period
 * to the current date. Both store their results in fields, which the getters expose once the
 * action method has run.
 */
package com.pelvirio.bpms.userweb.api.or;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.OrQbpmContext;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.ProcessModelInfoStats;
import com.pelvirio.bpms.core.model.ProcessModelInfoView;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.Calendar;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-or-processModelAction")
@Scope("request")
public class ProcessModelAction extends ActionSupport {

	@Autowired
	private OrQbpmContext orQbpmContext;

	private List<ProcessModelInfoView> processModelInfos;

	/**
	 * Both stay null unless a request sets them, and statistics() then fills each missing one from
	 * the current date on its own, so a request may give only one of the two.
	 */
	private Integer year = null;
	private Integer month = null;

	private List<ProcessModelInfoStats> stats;

	public String list() {
		List<ProcessModelInfo> infos = orQbpmContext.findInvolvedProcessModelInfos();
		// Guava's Lists.transform returns a lazy view rather than a copy, so each
		// ProcessModelInfoView is built again on every access while the result is read.
		processModelInfos = Lists.transform(infos,
				new Function<ProcessModelInfo, ProcessModelInfoView>() {
					@Override
					public ProcessModelInfoView apply(ProcessModelInfo info) {
						return new ProcessModelInfoView(info);
					}
		});
		return "success";
	}

	public String statistics() {
		Calendar calendar = Calendar.getInstance();
		if (year == null) {
			year = calendar.get(Calendar.YEAR);
		}
		if (month == null) {
			// Calendar.MONTH counts from zero, so one is added to get the calendar month that the
			// year/month pair expects; for example, March reads as 2 and is passed as 3.
			month = calendar.get(Calendar.MONTH) + 1;
		}
		stats = orQbpmContext.statistics(year.intValue(), month.intValue());
		return "success";
	}

	public List<ProcessModelInfoView> getProcessModelInfos() {
		return processModelInfos;
	}

	public void setYear(Integer year) {
		this.year = year;
	}

	public void setMonth(Integer month) {
		this.month = month;
	}

	public List<ProcessModelInfoStats> getStats() {
		return stats;
	}

}
