/*
 * Lists the current user's offered or allocated workitems and builds workitem counts for that
 * user. listOffered() can narrow the list by an offer timestamp parsed from the request.
 * statistics() fills only the counts selected in options, including ended counts for the current
 * and previous calendar months. Results are held in fields; getCount reads the list, so it depends
 * on a list method having run first.
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.google.common.collect.Iterables;
import com.pelvirio.bpms.core.dao.WorkitemViewDao;
import com.pelvirio.bpms.core.model.WorkitemStatistics;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.web.ActionSupport;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pe-workitemListAction")
@Scope("request")
public class WorkitemListAction extends ActionSupport {

	/**
	 * These select which counts statistics() computes.
	 */
	public enum StatisticsOption {
		OFFERED, ALLOCATED, ENDED;
	}

	private static final Logger log = LoggerFactory.getLogger(WorkitemListAction.class);

	@Autowired
	private WorkitemViewDao workitemViewDao;

	private List<WorkitemView> workitems;

	private Timestamp offerDatetime;

	private WorkitemStatistics statistics;

	/**
	 * By default every count is computed.
	 */
	private Set<StatisticsOption> options = EnumSet.allOf(StatisticsOption.class);

	public String listOffered() {
		// The offer-timestamp variant of the query is used only when a non-blank timestamp was
		// bound.
		if (offerDatetime == null) {
			workitems = workitemViewDao.findOfferedByQuser(getQuser());
		} else {
			workitems = workitemViewDao.findOfferedByQuserAndOfferDatetime(getQuser(), offerDatetime);
		}
		return "success";
	}

	public String listAllocated() {
		workitems = workitemViewDao.findAllocatedByQuserId(getQuser().getId());
		return "success";
	}

	public String statistics() {
		statistics = new WorkitemStatistics();

		if (Iterables.contains(options, StatisticsOption.ALLOCATED)) {
			statistics.setAllocated(workitemViewDao.queryCountAllocatedByQuserId(getQuser().getId()));
		}

		if (Iterables.contains(options, StatisticsOption.OFFERED)) {
			statistics.setOffered(workitemViewDao.queryCountOfferedByQuser(getQuser()));
		}

		if (Iterables.contains(options, StatisticsOption.ENDED)) {
			Calendar calendar = Calendar.getInstance();
			// Calendar.MONTH counts from zero, so one is added; the year and the 1-based month of
			// today are passed.
			statistics.setEndedInThisMonth(workitemViewDao.queryCountEndedByQuserIdAndEndDatetime(
					getQuser().getId(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
			// Calendar.add rolls the year back when needed, so month 1 of year Y becomes month 12
			// of year Y-1 for the last-month count.
			calendar.add(Calendar.MONTH, -1);
			statistics.setEndedInLastMonth(workitemViewDao.queryCountEndedByQuserIdAndEndDatetime(
					getQuser().getId(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1));
		}

		return "success";
	}

	public List<WorkitemView> getWorkitems() {
		return workitems;
	}

	public int getCount() {
		return workitems.size();
	}

	/**
	 * @param offerDatetime	timestamp in JDBC escape format (yyyy-mm-dd hh:mm:ss), in the local timezone
	 */
	public void setOfferDatetime(String offerDatetime) {
		// A blank value leaves the field null, which keeps listOffered on the query with no
		// timestamp filter. A value not in JDBC escape format makes Timestamp.valueOf throw
		// IllegalArgumentException.
		if (StringUtils.isNotBlank(offerDatetime)) {
			this.offerDatetime = Timestamp.valueOf(offerDatetime); // throws exception
		}
	}

	public void setOptions(Set<StatisticsOption> options) {
		// An empty set skips every query and leaves all counts at their defaults in
		// WorkitemStatistics.
		this.options = options;
	}

	public WorkitemStatistics getStatistics() {
		return statistics;
	}

}
