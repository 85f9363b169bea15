/*
 * Queries for the logged-in user over the process models, process instances and workitems that
 * user is involved in, plus monthly and per-group statistics. Each query takes the user id from
 * the current QbpmContext and hands it to a DAO or search service. Filtering by category and
 * collecting category names work on lists already loaded. The workitem search fills in empty state
 * filters first, and the overloads without criteria ask for everything in one page starting at
 * zero.
 */
package com.pelvirio.bpms.core;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.dao.ProcessModelInfoStatsDao;
import com.pelvirio.bpms.core.dao.StatisticsDao;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.ProcessModelInfoStats;
import com.pelvirio.bpms.core.model.Statistics;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.search.processinstance.WorkitemCriteria;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.core.service.ProcessInstanceSearchService;
import com.pelvirio.bpms.core.service.WorkitemSearchService;
import com.pelvirio.bpms.util.SearchResult;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

public class OrQbpmContext {

	@Autowired
	private ProcessModelInfoDao processModelInfoDao;

	@Autowired
	private ProcessInstanceSearchService processInstanceSearchService;

	@Autowired
	private WorkitemSearchService workitemSearchService;

	@Autowired
	private ProcessDataService processDataService;

	@Autowired
	private ProcessModelInfoStatsDao processModelInfoStatsDao;

	@Autowired
	private StatisticsDao statisticsDao;

	private QbpmContext getQbpmContext() {
		return QbpmConfiguration.getCurrentQbpmContext();
	}

	@Transactional(readOnly=true)
	public List<ProcessModelInfo> findInvolvedProcessModelInfos() {
		// The list is sorted by the natural order of ProcessModelInfo, and each info's
		// hasActiveProcessModel is evaluated while the read-only transaction is still open.
		List<ProcessModelInfo> infos = processModelInfoDao.findInvolved(getQbpmContext().getQuser().getId());
		Collections.sort(infos);
		for (ProcessModelInfo info : infos) {
			info.hasActiveProcessModel();
		}
		return infos;
	}

	public List<ProcessModelInfo> filterInvolvedProcessModelInfos(List<ProcessModelInfo> infos, final String category) {
		// A null category returns the given list itself, unfiltered; otherwise a new list keeps
		// the infos whose category matches, compared with the null-safe StringUtils.equals.
		if (category == null) return infos;
		return Lists.newArrayList(Iterables.filter(infos,
			new Predicate<ProcessModelInfo>() {
				@Override
				public boolean apply(ProcessModelInfo info) {
					return StringUtils.equals(info.getCategory(), category);
				}
			}));
	}

	public List<String> transformCategories(List<ProcessModelInfo> infos) {
		// Duplicate categories collapse in the HashSet, and sorting the copy gives natural String
		// order. Example: categories B, A, B give [A, B].
		Set<String> categories = Sets.newHashSet(Iterables.transform(infos,
			new Function<ProcessModelInfo, String>() {
				@Override
				public String apply(ProcessModelInfo info) {
					return info.getCategory();
				}
			}));
		List<String> categoryList = Lists.newArrayList(categories);
		Collections.sort(categoryList);
		return categoryList;
	}

	@Transactional(readOnly=true)
	public ProcessModelInfo findInvolvedProcessModelInfo(long processModelInfoId) {
		ProcessModelInfo info = processModelInfoDao.findOrException(processModelInfoId);
		info.hasActiveProcessModel();
		return info;
	}

	@Transactional(readOnly=true)
	public SearchResult<ProcessInstanceView> findInvolvedProcessInstances(
			Long processModelInfoId, ProcessInstanceCriteria criteria, int start, int limit) {
		ProcessModelInfo processModelInfo = null;
		// A null or negative id means no model restriction and processModelInfo stays null. This
		// path uses find, while the workitem path uses findOrException.
		if (processModelInfoId != null && processModelInfoId >=0 ) {
			processModelInfo = processModelInfoDao.find(processModelInfoId);
		}
		SearchResult<ProcessInstanceView> processInstances =
				processInstanceSearchService.findInvolved(start, limit,
						getQbpmContext().getQuser().getId(), processModelInfo, criteria);
		return processInstances;
	}

	@Transactional(readOnly=true)
	public SearchResult<ProcessInstanceView> findInvolvedProcessInstances(Long processModelInfoId) {
		ProcessInstanceCriteria criteria = new ProcessInstanceCriteria();
		criteria.setProcessModelInfoId(processModelInfoId);
		// Starts at 0 with limit Integer.MAX_VALUE - 1, asking for all matches in one page; the id
		// is also set on the criteria.
		return findInvolvedProcessInstances(processModelInfoId, criteria, 0, Integer.MAX_VALUE - 1);
	}

	@Transactional(readOnly=true)
	public SearchResult<WorkitemView> findInvolvedWorkitems(Long processModelInfoId,
			WorkitemCriteria criteria, int start, int limit) {
		// The criteria object passed in is changed here, so its state sets may come back filled.
		ProcessModelInfo processModelInfo = prepareFindInvolvedWorkitems(processModelInfoId, criteria);
		return workitemSearchService.findInvolvedViews(start, limit,
				getQbpmContext().getQuser().getId(), processModelInfo, criteria);
	}

	private ProcessModelInfo prepareFindInvolvedWorkitems(Long processModelInfoId, WorkitemCriteria criteria) {
		ProcessModelInfo processModelInfo = null;
		if (processModelInfoId != null && processModelInfoId >=0 ) {
			// A null or negative id leaves the model unrestricted; an unknown non-negative id
			// fails in findOrException.
			processModelInfo = processModelInfoDao.findOrException(processModelInfoId);
		}
		// Null or empty state sets are replaced with every enum value, so leaving them empty means
		// no state filter. Example: workitem states {STARTED} and no process states search STARTED
		// workitems in processes of any state.
		if (criteria.getStates() == null || criteria.getStates().isEmpty()) {
			criteria.setStates(EnumSet.allOf(ProcessInstance.State.class));
		}
		if (criteria.getWorkitemStates() == null || criteria.getWorkitemStates().isEmpty()) {
			criteria.setWorkitemStates(EnumSet.allOf(Workitem.State.class));
		}
		return processModelInfo;
	}

	@Transactional(readOnly=true)
	public SearchResult<WorkitemView> findInvolvedWorkitems(Long processModelInfoId) {
		return findInvolvedWorkitems(processModelInfoId, new WorkitemCriteria(), 0, Integer.MAX_VALUE - 1);
	}

	public List<ProcessModelInfoStats> statistics(int year, int month) {
		// The current user's id, year and month go unchanged to the DAO.
		return processModelInfoStatsDao.queryListEndedWorkitemCount(
				getQbpmContext().getQuser().getId(), year, month);
	}

	/**
	 * Counts, per allocation date, of the open tasks (allocated or started, as in a user's task
	 * list) allocated through the given group.
	 */
	public List<Statistics> colleagueMytasks(Long qgroupId) {
		return statisticsDao.queryListMytasksCountByQgroupId(qgroupId,
				EnumSet.of(Workitem.State.ALLOCATED, Workitem.State.STARTED));
	}

}
