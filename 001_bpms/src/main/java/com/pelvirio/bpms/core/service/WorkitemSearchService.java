/*
 * Runs paged JPQL searches over work items and returns WorkitemView projections together with the
 * total match count. Each public finder builds a select query and a matching count query over the
 * same joins and one shared parameter map. Work-item filters come from createJpql and
 * process-instance filters from ProcessInstanceSearchService.createJpql, and both are appended to
 * each query. Ordering is added only to the select. Both queries run through the inherited
 * JpaTemplate. findAuthorizedViews limits results to a set of process models, and
 * findInvolvedViews limits them to work items a given user is or can be working on.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.search.processinstance.WorkitemCriteria;
import com.pelvirio.bpms.util.SearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class WorkitemSearchService extends JpaDaoSupport {
	
	private QbpmOgnlExecuter ognlExecuter = new QbpmOgnlExecuter();
	
	/**
	 * The constructor arguments are positional, so their order and types must stay in step with
	 * the WorkitemView constructor.
	 */
	private static final String SQL_SELECT_VIEW = "select new com.pelvirio.bpms.core.model.WorkitemView("
			+ "w.id, "
			+ "pmi.id, pmi.name, pmi.category, pm.version, "
			+ "n.nodeNumber, n.name,"
			+ "i.id, i.state, i.title, i.initQuserId, i.initQuserName, i.initQgroupId, i.initQgroupName,"
			+ "i.startDatetime, i.endDatetime,"
			+ "w.state, w.failType, w.allocatedQuserId, w.allocatedQuserName, w.allocatedQgroupId, w.allocatedQgroupName,"
			+ "w.createDatetime, w.offerDatetime, w.allocateDatetime, w.startDatetime, w.endDatetime, w.timeLimitDatetime,"
			+ "s.swimlaneType)";
	
	/**
	 * Every join is an inner join, so work items lacking a swimlane instance, activity, node or
	 * process model are never returned.
	 */
	private static final String SQL_FROM = " from Workitem w "
			+ "join w.processInstance i "
			+ "join w.swimlaneInstance si "
			+ "join si.swimlane s "
			+ "join w.activity a "
			+ "join a.node n "
			+ "join i.processModel pm "
			+ "join i.processModelInfo pmi";
	
	/**
	 * Returns page rows from start up to limit, plus the total count from a separate count query.
	 */
	public SearchResult<WorkitemView> findAuthorizedViews(int start, int limit,
			Collection<ProcessModelInfo> processModelInfos, WorkitemCriteria criteria) {
		// An empty or null model set returns an empty result without querying and without setting
		// a count.
		if (CollectionUtils.isEmpty(processModelInfos)) {
			return new SearchResult<WorkitemView>(new ArrayList<WorkitemView>());
		}
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder jpql = new StringBuilder(SQL_SELECT_VIEW).append(SQL_FROM);
		jpql.append(" where i.processModelInfo in (:processModelInfos) ");
		params.put("processModelInfos", processModelInfos);
		createJpql(jpql, params, criteria);
		ProcessInstanceSearchService.createJpql(jpql, params, criteria);
		appendOrderBy(jpql, criteria);
		SearchResult<WorkitemView> result = new SearchResult<WorkitemView>(
				executeFind(jpql, params, start, limit, WorkitemView.class));
		// select count
		StringBuilder countJpql = new StringBuilder("select count(w)").append(SQL_FROM);
		countJpql.append(" where i.processModelInfo in (:processModelInfos)");
		// The filter calls put the same keys and values into params a second time, so the map
		// stays valid for the count query.
		createJpql(countJpql, params, criteria);
		ProcessInstanceSearchService.createJpql(countJpql, params, criteria);
		result.setResultCount(executeCount(countJpql, params));
		return result;
	}
	
	/**
	 * Finds work items allocated to quserId, team work items the user is executing, and work items
	 * offered to the user, optionally limited to one process model.
	 */
	public SearchResult<WorkitemView> findInvolvedViews(int start, int limit, long quserId,
			ProcessModelInfo processModelInfo, WorkitemCriteria criteria) {
		Map<String, Object> params = new HashMap<String, Object>();
		StringBuilder jpql = new StringBuilder(SQL_SELECT_VIEW).append(SQL_FROM);
		StringBuilder countJpql = new StringBuilder("select count(w)").append(SQL_FROM);
		// allocated to the user, team workitems the user executes, or workitems offered to the user
		jpql.append(" where (w.allocatedQuserId = :quserId");
		countJpql.append(" where (w.allocatedQuserId = :quserId ");
		// The team branch is added only when no state filter is given or the filter includes a
		// delegatable state, so the disjunction does not reach states excluded by the filter.
		if (CollectionUtils.isEmpty(criteria.getWorkitemStates())
				|| CollectionUtils.containsAny(criteria.getWorkitemStates(), Workitem.State.delegatableStates)) {
			// AND binds tighter than OR in JPQL, so each "or ... and ..." block forms one
			// alternative; the closing parenthesis appended later keeps the following "and"
			// filters applied to the whole disjunction.
			String sql = " or s.swimlaneType = com.pelvirio.bpms.core.model.Swimlane$Type.TEAM"
					+ " and w.state in (com.pelvirio.bpms.core.model.Workitem$State.ALLOCATED, com.pelvirio.bpms.core.model.Workitem$State.STARTED, com.pelvirio.bpms.core.model.Workitem$State.SUSPENDED)"
					+ " and exists(select e from ExecutingQuser e where e.workitem = w and e.quserId = :quserId)";
			jpql.append(sql);
			countJpql.append(sql);
		}
		// Offered work items are included only when no state filter is given or the filter
		// contains OFFERED.
		if (CollectionUtils.isEmpty(criteria.getWorkitemStates())
				|| criteria.getWorkitemStates().contains(Workitem.State.OFFERED)) {
			String sql = " or w.state = com.pelvirio.bpms.core.model.Workitem$State.OFFERED"
					+ " and exists(select o from OfferedQuser o where o.workitem = w and o.membership.quser.id = :quserId)";
			jpql.append(sql);
			countJpql.append(sql);
		}
		jpql.append(")");
		countJpql.append(")");
		params.put("quserId", new Long(quserId));
		// A null processModelInfo leaves the search across all process models.
		if (processModelInfo != null) {
			jpql.append(" and pmi = :processModelInfo ");
			countJpql.append(" and pmi = :processModelInfo ");
			params.put("processModelInfo", processModelInfo);
		}
		createJpql(jpql, params, criteria);
		ProcessInstanceSearchService.createJpql(jpql, params, criteria);
		appendOrderBy(jpql, criteria);
		SearchResult<WorkitemView> result = new SearchResult<WorkitemView>(
				executeFind(jpql, params, start, limit, WorkitemView.class));
		// select count
		createJpql(countJpql, params, criteria);
		ProcessInstanceSearchService.createJpql(countJpql, params, criteria);
		result.setResultCount(executeCount(countJpql, params));
		return result;
	}
	
	/**
	 * Appends only the filters that are set, each joined with "and", so the callers must have
	 * opened a where clause first.
	 */
	private void createJpql(StringBuilder jpql, Map<String, Object> params, WorkitemCriteria criteria) {
		if (CollectionUtils.isNotEmpty(criteria.getWorkitemStates())) {
			jpql.append(" and w.state in (:workitemStates)");
			params.put("workitemStates", criteria.getWorkitemStates());
		}
		if (StringUtils.isNotBlank(criteria.getActivityName())) {
			String taskName = criteria.getActivityName();
			jpql.append(" and w.activity.node.name like :taskName escape '\\'");
			// Backslashes are escaped first so the escapes added next are not doubled;
			// quoteReplacement stops replaceAll from treating the backslashes as group references.
			// For example, "50%_a" becomes the parameter "%50\%\_a%", a contains-match with
			// literal % and _.
			taskName = taskName.replaceAll("\\\\", Matcher.quoteReplacement("\\\\"));
			taskName = taskName.replaceAll("%", Matcher.quoteReplacement("\\%"));
			taskName = taskName.replaceAll("_", Matcher.quoteReplacement("\\_"));
			params.put("taskName", new StringBuilder("%").append(taskName).append("%").toString());
		}
		// The offer-date bounds filter on createDatetime.
		Date date = criteria.getWorkitemOfferDateFrom();
		if (date != null) {
			jpql.append(" and w.createDatetime >= :createDatetimeFrom");
			ProcessInstanceSearchService.addParamDateFrom(params, "createDatetimeFrom", date);
		}
		date = criteria.getWorkitemOfferDateTo();
		if (date != null) {
			// Upper bounds are inclusive, and the date passes through addParamDateTo rather than
			// being bound as given.
			jpql.append(" and w.createDatetime <= :createDatetimeTo");
			ProcessInstanceSearchService.addParamDateTo(params, "createDatetimeTo", date);
		}
		date = criteria.getWorkitemEndDateFrom();
		if (date != null) {
			jpql.append(" and w.endDatetime >= :endDatetimeFrom");
			ProcessInstanceSearchService.addParamDateFrom(params, "endDatetimeFrom", date);
		}
		date = criteria.getWorkitemEndDateTo();
		if (date != null) {
			jpql.append(" and w.endDatetime <= :endDatetimeTo");
			ProcessInstanceSearchService.addParamDateTo(params, "endDatetimeTo", date);
		}
		date = criteria.getWorkitemTimeLimitFrom();
		if (date != null) {
			jpql.append(" and w.timeLimitDatetime >= :timeLimitDatetimeFrom");
			ProcessInstanceSearchService.addParamDateFrom(params, "timeLimitDatetimeFrom", date);
		}
		date = criteria.getWorkitemTimeLimitTo();
		if (date != null) {
			jpql.append(" and w.timeLimitDatetime <= :timeLimitDatetimeTo");
			ProcessInstanceSearchService.addParamDateTo(params, "timeLimitDatetimeTo", date);
		}
	}
	
	/**
	 * Defaults to newest-first by createDatetime. Only the fixed property names are mapped into
	 * the query text, and any other sort property falls back to the default.
	 */
	private void appendOrderBy(StringBuilder jpql, WorkitemCriteria criteria) {
		String sort = "w.createDatetime";
		String dir = "desc";
		if (StringUtils.equals("endDatetime", criteria.getSortProperty())) {
			// COALESCE replaces a null end time with MIN_DATE, so unfinished work items sort last
			// when descending and first when ascending.
			String minTimestamp = Constants.MIN_DATE.toString();
			sort = new StringBuilder("COALESCE(w.endDatetime, '").append(minTimestamp).append("')").toString();
		} else if (StringUtils.equals("timeLimitDatetime", criteria.getSortProperty())) {
			String minTimestamp = Constants.MIN_DATE.toString();
			sort = new StringBuilder("COALESCE(w.timeLimitDatetime, '").append(minTimestamp)
					.append("')").toString();
		} else if (StringUtils.equals("allocatedQuserId", criteria.getSortProperty())) {
			sort = "COALESCE(w.allocatedQuserId, '-1')";
		}
		// Only ASC changes the direction; a null or any other direction stays descending.
		if (criteria.getSortDirection() == ProcessInstanceCriteria.SortDirection.ASC) {
			dir = "asc";
		}
		// w.id breaks ties in the same direction so rows with equal sort keys keep a fixed order
		// across pages.
		jpql.append(" order by ").append(sort).append(" ").append(dir).append(", w.id ").append(dir);
	}
	
	/**
	 * Returns at most maxResult + 1 rows from the first row; clazz only fixes the element type of
	 * the unchecked cast.
	 */
	private <T> List<T> executeFind(final StringBuilder jpql, final Map<String, Object> params,
			final int maxResult, Class<T> clazz) {
		return (List<T>) getJpaTemplate().executeFind(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createQuery(jpql.toString());
				query.setMaxResults(maxResult + 1);
				for (Map.Entry<String, Object> param : params.entrySet()) {
					query.setParameter(param.getKey(), param.getValue());
				}
				return query.getResultList();
			}
		});
	}
	
	private <T> List<T> executeFind(final StringBuilder jpql, final Map<String, Object> params,
			final int start, final int limit, Class<T> clazz) {
		return (List<T>) getJpaTemplate().executeFind(new JpaCallback() {
			@Override
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createQuery(jpql.toString());
				// Offset and page size come straight from the caller, with no checks on their
				// range.
				query.setFirstResult(start).setMaxResults(limit);
				for (Map.Entry<String, Object> param : params.entrySet()) {
					query.setParameter(param.getKey(), param.getValue());
				}
				return query.getResultList();
			}
		});
	}
	
	/**
	 * Binds the same parameter map as the select; a query with no row is reported as 0.
	 */
	private Long executeCount(final StringBuilder jpql, final Map<String, Object> params) {
		return getJpaTemplate().execute(new JpaCallback<Long>() {
			@Override
			public Long doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createQuery(jpql.toString());
				for (Map.Entry<String, Object> param : params.entrySet()) {
					query.setParameter(param.getKey(), param.getValue());
				}
				try {
					return (Long) query.getSingleResult();
				} catch (NoResultException e) {
					return 0L;
				}
			}
		});
	}
	
}
