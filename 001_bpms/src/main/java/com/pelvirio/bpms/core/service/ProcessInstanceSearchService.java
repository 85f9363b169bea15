/*
 * Searches process instances by building JPQL at run time and returns one page of
 * ProcessInstanceView rows, the total hit count, and the names of each listed instance's active
 * token nodes. Each public finder builds three queries on the same where clause: a paged select, a
 * count, and an unpaged token query. All three take their filters and order from createJpql and
 * appendOrderBy. The token rows are grouped by process instance id in a multimap and then attached
 * to the page's views. The count and token queries reuse the parameter map filled for the page
 * query.
 */
package com.pelvirio.bpms.core.service;

import com.google.common.collect.ArrayListMultimap;
import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.model.TokenView;
import com.pelvirio.bpms.core.search.processinstance.AbstractDataCriteria;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.jpa.JpaUtils;
import com.pelvirio.bpms.util.SearchResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.support.JpaDaoSupport;

public class ProcessInstanceSearchService extends JpaDaoSupport {

    /**
     * Builds view objects with a constructor expression and has no where clause. Callers must
     * append one starting with " where" before any " and" filters, and the filters refer to the
     * aliases i, pm and pmi.
     */
    private static final String SQL_AUTHORIZED = //
        "select new com.pelvirio.bpms.core.model.ProcessInstanceView("
            + " pmi.id, pmi.name, pmi.category"
            + ", pm.version"
            + ", i.id, i.state, i.title"
            + ", i.initQuserId, i.initQuserName"
            + ", i.initQgroupId, i.initQgroupName"
            + ", i.startDatetime, i.endDatetime)"
            + " from ProcessInstance i"
            + " join i.processModel pm"
            + " join i.processModelInfo pmi";

    /**
     * Yields one pair of process instance id and node name per token. The instance is aliased i so
     * the same instance filters from createJpql also work on this query.
     */
    private static final String SQL_AUTHORIZED_TOKEN = //
        "select new com.pelvirio.bpms.core.model.TokenView("
            + "i.id, n.name)"
            + " from Token t"
            + " join t.processInstance i"
            + " join t.node n";

    /**
     * Matches instances of any of the given model infos. Only the filters in createJpql are
     * applied here; data criteria are applied only in the single-model overload.
     */
    public SearchResult<ProcessInstanceView> findAuthorized(
        final int start,
        final int limit,
        final Collection<ProcessModelInfo> processModelInfos,
        final ProcessInstanceCriteria criteria) {
        // An empty or null collection returns an empty result without querying, so no "in" clause
        // is ever run with an empty list.
        if (CollectionUtils.isEmpty(processModelInfos)) {
            return new SearchResult<ProcessInstanceView>(new ArrayList<ProcessInstanceView>(0));
        }

        Map<String, Object> params = new HashMap<String, Object>();
        StringBuilder jpql = new StringBuilder(SQL_AUTHORIZED);
        // The where clause must come first, because createJpql only appends " and ..." conditions.
        jpql.append(" where i.processModelInfo in (:processModelInfos)");
        params.put("processModelInfos", processModelInfos);

        // Filters go before appendOrderBy, since the order by clause has to end the query.
        createJpql(jpql, params, criteria);
        appendOrderBy(jpql, criteria);

        SearchResult<ProcessInstanceView> result =
            new SearchResult<ProcessInstanceView>(executeFind(
                jpql,
                params,
                start,
                limit,
                ProcessInstanceView.class));

        // ヒット件数取得
        StringBuilder countJpql = new StringBuilder("select count(i) from ProcessInstance i");
        // The count query has no constructor expression or order by, but it binds the same
        // parameters. createJpql puts the same keys with the same values into params again.
        countJpql.append(" where i.processModelInfo in (:processModelInfos)");
        createJpql(countJpql, params, criteria);
        result.setResultCount(executeCount(countJpql, params));

        // 実行中のノード名取得
        StringBuilder tokenJpql = new StringBuilder(SQL_AUTHORIZED_TOKEN);
        tokenJpql.append(" where i.processModelInfo in (:processModelInfos)");
        tokenJpql.append(" and t.state in (:tokenStates)");

        // A copy is used so that tokenStates is added only to the token query's parameters.
        Map<String, Object> tokenParams = new HashMap<String, Object>(params);
        // The "in" clause is bound to the single value ACTIVE.
        tokenParams.put("tokenStates", Token.State.ACTIVE);

        createJpql(tokenJpql, tokenParams, criteria);
        ArrayListMultimap<Long, String> activeTokenNames = ArrayListMultimap.create();
        // This query is not paged, so it returns active tokens for every matching instance, not
        // just those on the current page.
        for (TokenView token : (List<TokenView>) getJpaTemplate().findByNamedParams(
            tokenJpql.toString(),
            tokenParams)) {
            // One instance can have several active tokens, and the multimap keeps every node name
            // in query order.
            activeTokenNames.put(token.getProcessInstanceId(), token.getNodeName());
        }
        for (ProcessInstanceView view : result.getResults()) {
            // For an instance with no active token, the multimap returns an empty list.
            view.setActiveTokenNodeName(activeTokenNames.get(view.getProcessInstanceId()));
        }

        return result;
    }

    /**
     * Single-model variant that also applies each data criterion of the criteria to every query.
     */
    public SearchResult<ProcessInstanceView> findAuthorized(
        final int start,
        final int limit,
        final ProcessModelInfo processModelInfo,
        final ProcessInstanceCriteria criteria) {
        Map<String, Object> params = new HashMap<String, Object>();
        StringBuilder jpql = new StringBuilder(SQL_AUTHORIZED);
        jpql.append(" where i.processModelInfo = :processModelInfo");
        params.put("processModelInfo", processModelInfo);

        createJpql(jpql, params, criteria);
        // The index is reset to zero before each of the three queries. Each criterion then gets
        // the same index it got for the page query, e.g. 0, 1, 2 for three criteria.
        int index = 0;
        for (AbstractDataCriteria dataCriteria : criteria.getDataCriteria()) {
            dataCriteria.createJpql(jpql, params, index++, processModelInfo);
        }
        // Ordering is appended only after the data criteria, so their conditions stay inside the
        // where clause.
        appendOrderBy(jpql, criteria);

        SearchResult<ProcessInstanceView> result =
            new SearchResult<ProcessInstanceView>(executeFind(
                jpql,
                params,
                start,
                limit,
                ProcessInstanceView.class));

        // ヒット件数取得
        StringBuilder countJpql = new StringBuilder("select count(i) from ProcessInstance i");
        countJpql.append(" where i.processModelInfo = :processModelInfo");
        createJpql(countJpql, params, criteria);
        index = 0;
        for (AbstractDataCriteria dataCriteria : criteria.getDataCriteria()) {
            dataCriteria.createJpql(countJpql, params, index++, processModelInfo);
        }
        result.setResultCount(executeCount(countJpql, params));

        // 実行中のノード名取得
        StringBuilder tokenJpql = new StringBuilder(SQL_AUTHORIZED_TOKEN);
        tokenJpql.append(" where i.processModelInfo = :processModelInfo");
        tokenJpql.append(" and t.state in (:tokenStates)");

        // Copied after the count query, so the map already holds every parameter added by
        // createJpql and the data criteria.
        Map<String, Object> tokenParams = new HashMap<String, Object>(params);
        tokenParams.put("tokenStates", Token.State.ACTIVE);

        createJpql(tokenJpql, tokenParams, criteria);
        index = 0;
        for (AbstractDataCriteria dataCriteria : criteria.getDataCriteria()) {
            dataCriteria.createJpql(tokenJpql, tokenParams, index++, processModelInfo);
        }
        ArrayListMultimap<Long, String> activeTokenNames = ArrayListMultimap.create();
        for (TokenView token : (List<TokenView>) getJpaTemplate().findByNamedParams(
            tokenJpql.toString(),
            tokenParams)) {
            activeTokenNames.put(token.getProcessInstanceId(), token.getNodeName());
        }
        for (ProcessInstanceView view : result.getResults()) {
            view.setActiveTokenNodeName(activeTokenNames.get(view.getProcessInstanceId()));
        }

        return result;
    }

    /**
     * Fetches at most maxResult + 1 rows from the first row, e.g. up to 21 rows for maxResult 20.
     * A caller can then tell whether more than maxResult rows exist. The clazz argument only fixes
     * the generic type.
     */
    private <T> List<T> executeFind(
        final StringBuilder jpql,
        final Map<String, Object> params,
        final int maxResult,
        final Class<T> clazz) {
        return getJpaTemplate().executeFind(new JpaCallback() {
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query query = em.createQuery(jpql.toString());
                query.setMaxResults(maxResult + 1);

                for (Entry<String, Object> param : params.entrySet()) {
                    query.setParameter(param.getKey(), param.getValue());
                }

                return query.getResultList();
            }
        });
    }

    /**
     * Paged fetch: start is a zero-based offset and limit is the page size. For example, start 40
     * and limit 20 return the 41st to 60th rows in the query's order.
     */
    private <T> List<T> executeFind(
        final StringBuilder jpql,
        final Map<String, Object> params,
        final int start,
        final int limit,
        final Class<T> clazz) {
        return getJpaTemplate().executeFind(new JpaCallback() {
            public Object doInJpa(EntityManager em) throws PersistenceException {
                Query query = em.createQuery(jpql.toString());
                query.setFirstResult(start).setMaxResults(limit);

                // Every entry of params is bound. In JPA, setting a name the query does not
                // contain throws IllegalArgumentException, so params must hold only names that
                // appear in jpql.
                for (Entry<String, Object> param : params.entrySet()) {
                    query.setParameter(param.getKey(), param.getValue());
                }

                return query.getResultList();
            }
        });
    }

    /**
     * Runs a count query and returns its single Long. A NoResultException is turned into 0.
     */
    private Long executeCount(final StringBuilder jpql, final Map<String, Object> params) {
        return getJpaTemplate().execute(new JpaCallback<Long>() {
            public Long doInJpa(EntityManager em) throws PersistenceException {
                Query query = em.createQuery(jpql.toString());

                for (Entry<String, Object> param : params.entrySet()) {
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

    /**
     * Appends an " and" clause plus its parameter for each criterion that is set. Criteria with
     * nothing set add nothing. The builder must already contain a where clause on alias i.
     */
    static void createJpql(
        StringBuilder jpql,
        Map<String, Object> params,
        ProcessInstanceCriteria criteria) {
        final Collection<ProcessInstance.State> states = criteria.getStates();
        // A null or empty state collection means no filter on state.
        if (CollectionUtils.isNotEmpty(states)) {
            jpql.append(" and i.state in (:states)");
            params.put("states", states);
        }

        final Date startDateFrom = criteria.getStartDateFrom();
        if (startDateFrom != null) {
            jpql.append(" and i.startDatetime >= :startDateFrom ");
            // The lower bound is truncated down; see addParamDateFrom.
            addParamDateFrom(params, "startDateFrom", startDateFrom);
        }
        final Date startDateTo = criteria.getStartDateTo();
        if (startDateTo != null) {
            jpql.append(" and i.startDatetime <= :startDateTo ");
            // The upper bound is pushed to the end of its day or minute, so that day or minute is
            // included.
            addParamDateTo(params, "startDateTo", startDateTo);
        }

        final Date endDateFrom = criteria.getEndDateFrom();
        if (endDateFrom != null) {
            jpql.append(" and i.endDatetime >= :endDateFrom ");
            addParamDateFrom(params, "endDateFrom", endDateFrom);
        }
        final Date endDateTo = criteria.getEndDateTo();
        if (endDateTo != null) {
            jpql.append(" and i.endDatetime <= :endDateTo ");
            addParamDateTo(params, "endDateTo", endDateTo);
        }

        final Long initQuserId = criteria.getInitQuserId();
        if (initQuserId != null) {
            jpql.append(" and i.initQuserId = :initQuserId ");
            params.put("initQuserId", initQuserId);
        }
        final Long initQgroupId = criteria.getInitQgroupId();
        if (initQgroupId != null) {
            jpql.append(" and i.initQgroupId = :initQgroupId ");
            params.put("initQgroupId", initQgroupId);
        }

        String title = criteria.getTitle();
        // A null, empty or whitespace-only title adds no condition.
        if (!StringUtils.isBlank(title)) {
            // Matches case-insensitively by comparing the lowered title. The Java literal '\\'
            // puts a single backslash into the JPQL as the escape character.
            jpql.append(" and LOWER(i.title) like :title escape '\\' ");
            // Encoded before wrapping, so the % added below are the only wildcards the code itself
            // inserts. The value is lowercased to match LOWER(i.title).
            title = JpaUtils.encodeLikeExpression(title);
            params.put("title", new StringBuilder("%").append(title.toLowerCase()).append("%")
                .toString());
        }
    }

    /**
     * Rounds a lower bound down. A java.sql.Date goes to midnight of its day; any other Date goes
     * to the start of its minute, e.g. 10:15:42.300 becomes 10:15:00.000.
     */
    static void addParamDateFrom(Map<String, Object> params, String param, Date date) {
        if (date instanceof java.sql.Date) {
            date = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
        } else {
            date = DateUtils.truncate(date, Calendar.MINUTE);
        }
        params.put(param, date);
    }

    /**
     * Rounds an upper bound up to the last millisecond of its unit. A java.sql.Date gets midnight
     * plus 86399999 ms, which is 23:59:59.999. Any other Date gets the start of its minute plus
     * 59999 ms, so 10:15:42 becomes 10:15:59.999.
     */
    static void addParamDateTo(Map<String, Object> params, String param, Date date) {
        if (date instanceof java.sql.Date) {
            date = DateUtils.truncate(date, Calendar.DAY_OF_MONTH);
            date = DateUtils.addMilliseconds(date, 86399999);
        } else {
            date = DateUtils.truncate(date, Calendar.MINUTE);
            date = DateUtils.addMilliseconds(date, 59999);
        }
        params.put(param, date);
    }

    /**
     * Sorts by start datetime unless the sort property is processInstanceEndDatetime. Ties are
     * broken by i.id in the same direction, so paging sees a fixed order.
     */
    private void appendOrderBy(StringBuilder jpql, ProcessInstanceCriteria criteria) {
        String sort = "i.startDatetime";
        String dir = "desc";

        if (StringUtils.equals("processInstanceEndDatetime", criteria.getSortProperty())) {
            // A null end datetime is replaced by the string form of Constants.MIN_DATE, so
            // instances without an end time sort by that value instead of by null.
            String minTimestamp = Constants.MIN_DATE.toString();
            sort =
                new StringBuilder("COALESCE(i.endDatetime, '").append(minTimestamp).append("')")
                    .toString();
        }

        // Any direction other than ASC, including null, sorts descending.
        if (ProcessInstanceCriteria.SortDirection.ASC == criteria.getSortDirection()) {
            dir = "asc";
        }

        jpql.append(" order by ").append(sort).append(" ").append(dir).append(", i.id ").append(
            dir);
    }

    /**
     * Finds instances the user started or is involved in through a workitem. A null
     * processModelInfo searches across all models. Data criteria are not applied here.
     */
    public SearchResult<ProcessInstanceView> findInvolved(
        final int start,
        final int limit,
        final long quserId,
        final ProcessModelInfo processModelInfo,
        final ProcessInstanceCriteria criteria) {
        Map<String, Object> params = new HashMap<String, Object>();
        StringBuilder jpql = new StringBuilder(SQL_AUTHORIZED);
        StringBuilder countJpql = new StringBuilder("select count(i) from ProcessInstance i ");
        StringBuilder tokenJpql = new StringBuilder(SQL_AUTHORIZED_TOKEN);

        // A subquery on workitems, correlated with the outer instance by w.processInstance = i.
        StringBuilder subJpql = new StringBuilder("select w from Workitem w");
        subJpql.append(" where (w.allocatedQuserId = :quserId ");
        // With no state filter, or one including STARTED, the workitem match is widened. Since
        // "and" binds tighter than "or", it has three alternatives: allocated to the user, a team
        // workitem in ALLOCATED, STARTED or SUSPENDED that the user is executing, or an OFFERED
        // workitem offered to the user.
        if (CollectionUtils.isEmpty(criteria.getStates())
            || criteria.getStates().contains(ProcessInstance.State.STARTED)) {
            // 起票中は見えてしまっているTeamと対象者(Workitem)が入っていることも検索対象とする
            String sql =
                " or w.swimlaneInstance.swimlane.swimlaneType = com.pelvirio.bpms.core.model.Swimlane$Type.TEAM and w.state in (com.pelvirio.bpms.core.model.Workitem$State.ALLOCATED, com.pelvirio.bpms.core.model.Workitem$State.STARTED, com.pelvirio.bpms.core.model.Workitem$State.SUSPENDED) and exists(select e from ExecutingQuser e where e.workitem = w and e.quserId = :quserId) or w.state = com.pelvirio.bpms.core.model.Workitem$State.OFFERED and exists(select o from OfferedQuser o where o.workitem = w and o.membership.quser.id = :quserId)";
            subJpql.append(sql);
        }
        // This parenthesis closes the whole group of alternatives, so the correlation below
        // applies to each of them.
        subJpql.append(")");
        subJpql.append(" and w.processInstance = i");

        // The same where prefix is written into all three queries so their hit sets match.
        jpql.append(" where (i.initQuserId = :quserId or exists(").append(subJpql).append("))");
        countJpql.append(" where (i.initQuserId = :quserId or exists(").append(subJpql)
            .append("))");
        tokenJpql.append(" where (i.initQuserId = :quserId or exists(").append(subJpql)
            .append("))");
        // The single quserId parameter serves both the outer condition and every occurrence inside
        // the subquery.
        params.put("quserId", new Long(quserId));

        if (processModelInfo != null) {
            jpql.append(" and i.processModelInfo = :processModelInfo ");
            countJpql.append(" and i.processModelInfo = :processModelInfo ");
            tokenJpql.append(" and i.processModelInfo = :processModelInfo ");
            params.put("processModelInfo", processModelInfo);
        }

        // This fills params with the filter values before the count query is built, so the count
        // query binds the same values.
        createJpql(jpql, params, criteria);
        appendOrderBy(jpql, criteria);

        SearchResult<ProcessInstanceView> result =
            new SearchResult<ProcessInstanceView>(executeFind(
                jpql,
                params,
                start,
                limit,
                ProcessInstanceView.class));

        // ヒット件数を取得
        createJpql(countJpql, params, criteria);
        // Counts with the same where clause as the page query but without order by.
        result.setResultCount(executeCount(countJpql, params));

        // 実行中のノード名を取得
        Map<String, Object> tokenParams = new HashMap<String, Object>(params);
        // Appended before createJpql, so the token state condition stays together with the user
        // and model conditions.
        tokenJpql.append(" and t.state in (:tokenStates)");
        tokenParams.put("tokenStates", Token.State.ACTIVE);
        createJpql(tokenJpql, tokenParams, criteria);

        // As in the other finders, unpaged active token names are grouped per instance id. Views
        // without a token get an empty list.
        ArrayListMultimap<Long, String> activeTokenNames = ArrayListMultimap.create();
        for (TokenView token : (List<TokenView>) getJpaTemplate().findByNamedParams(
            tokenJpql.toString(),
            tokenParams)) {
            activeTokenNames.put(token.getProcessInstanceId(), token.getNodeName());
        }
        for (ProcessInstanceView view : result.getResults()) {
            view.setActiveTokenNodeName(activeTokenNames.get(view.getProcessInstanceId()));
        }

        return result;
    }
}
