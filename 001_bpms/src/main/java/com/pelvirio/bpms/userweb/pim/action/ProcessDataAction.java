/*
 * Request-scoped web action that lists the process instances of one process model, filtered by a
 * search criteria string kept in the HTTP session between requests, and exports them as CSV. Both
 * list and listView first call prepareCriteria, which takes the criteria from the request or the
 * session, parses it, discards it if it names a different process model, and then applies the
 * request's sort settings. list fetches one page of authorized instances, listView narrows the
 * model's latest data definitions to those referenced by data criteria, and convertCsv reads the
 * processModelInfo and processInstances fields that list fills in, so list must run first on the
 * same instance.
 */
package com.pelvirio.bpms.userweb.pim.action;

import com.pelvirio.bpms.core.PdvQbpmContext;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.search.processinstance.AbstractDataCriteria;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteriaParser;
import com.pelvirio.bpms.core.service.ProcessDataCsvBuilder;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.userweb.or.action.ListActionSupport;
import com.pelvirio.bpms.util.CsvBuilder;
import com.pelvirio.bpms.util.SearchResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pim-processDataAction")
@Scope("request")
public class ProcessDataAction extends ListActionSupport {

	private static final Logger log = LoggerFactory.getLogger(ProcessDataAction.class);

	@Autowired
	private PimQbpmContext pimQbpmContext;
	@Autowired
	private PdvQbpmContext pdvQbpmContext;
	@Autowired
	private ProcessModelInfoDao processModelInfoDao;
	@Autowired
	private ProcessDataService processDataService;
	@Autowired
	private ProcessDataCsvBuilder processDataCsvBuilder;

	/**
	 * One parser instance converts between the criteria string stored in the session and the
	 * ProcessInstanceCriteria object.
	 */
	ProcessInstanceCriteriaParser parser = ProcessInstanceCriteriaParser.getInstance();

	private long reportId = -1;
	protected Long processModelInfoId;
	protected ProcessModelInfo processModelInfo;
	protected String criteria = null;
	protected ProcessInstanceCriteria criteriaObj = null;
	private List<ProcessInstanceView> processInstances;
	private long count;
	/**
	 * Paging offset and page size passed to the search; with no request parameters only one row is
	 * fetched.
	 */
	private Integer start = 0;
	private Integer limit = 1;
	/**
	 * Defaults copied onto the criteria by appendSortInfo, so results are newest-first unless the
	 * request overrides them.
	 */
	private String sort = "processInstanceStartDatetime";
	private ProcessInstanceCriteria.SortDirection dir = ProcessInstanceCriteria.SortDirection.DESC;
	private List<ProcessDataDefinition> processDataDefinitions;
	

	/**
	 * Protected so a subclass can return another key and keep its own criteria in the session
	 * apart from this one.
	 */
	protected String getCriteriaSessionKey() {
		return "com.pelvirio.bpms.userweb.pdv.action.ProcessInstanceReportAction.creteria";
	}
	
	public String listView() {
		prepareCriteria();
		// With a missing or negative model id, processDataDefinitions stays null.
		if (processModelInfoId != null && processModelInfoId >= 0) {
			processModelInfo = processModelInfoDao.findOrException(processModelInfoId);
			processDataDefinitions = processDataService.findLatestProcessDataDefinitions(processModelInfo);
			// Keeps only definitions whose number matches some data criterion; for example,
			// definitions 1, 2 and 3 with criteria on 2 leave just 2. The iterator's remove is
			// used because removing from the list inside the loop would throw
			// ConcurrentModificationException.
			for (Iterator<ProcessDataDefinition> iterator = processDataDefinitions.iterator(); iterator.hasNext();) {
				ProcessDataDefinition dataDefinition = iterator.next();
				boolean found = false;
				for (AbstractDataCriteria data: criteriaObj.getDataCriteria()) {
					// Compared as primitives because == on two boxed Longs compares references.
					if (dataDefinition.getProcessDataDefinitionNumber().longValue() == data.getDataDefinitionNumber().longValue()) {
						found = true;
						break;
					}
				}
				if (found == false) {
					iterator.remove();
				}
			}
			return SUCCESS;
		}
		return SUCCESS;
	}

	@Override
	public String list() {
		prepareCriteria();
		// The size is taken before the search because the search may change the data criteria on
		// criteriaObj, and a changed size triggers re-saving the criteria to the session. A change
		// that keeps the size the same is not saved.
		int criteriaSize = criteriaObj.getDataCriteria().size();
		if (processModelInfoId != null && processModelInfoId >= 0) {
			processModelInfo = processModelInfoDao.findOrException(processModelInfoId);
			SearchResult result = pimQbpmContext.findAuthorizedProcessInstances(processModelInfoId, criteriaObj, start, limit);
			processInstances = result.getResults();
			count = result.getResultCount();
	        if (criteriaObj.getDataCriteria().size() != criteriaSize) {
	            try {
					criteria = parser.marshal(criteriaObj);
					super.getSession().put(getCriteriaSessionKey(), criteria);
				} catch (ParseException e) {
					log.error(e.getMessage(), e);
				}
	        }
			return SUCCESS;
		}
		// Without a model id the page is empty rather than null.
		processInstances = new ArrayList<ProcessInstanceView>();
		count = 0;
		return SUCCESS;
	}
	
	public Long getReportId() {
		return this.reportId;
	}
	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	@SuppressWarnings("unchecked")
	protected void prepareCriteria() {
		Map session = getSession();

		// A criteria string sent with the request takes precedence over the stored one.
		if (this.criteria == null && session.get(getCriteriaSessionKey()) != null) {
			this.criteria = (String) session.get(getCriteriaSessionKey());
		}

		if (this.criteria != null) {
			try {
				this.criteriaObj = parser.unmarshal(criteria);

				// With no model id in the request, the stored criteria's model is adopted, so it
				// is reused as is.
				if (processModelInfoId == null) {
					processModelInfoId = this.criteriaObj.getProcessModelInfoId();
				}
				// ObjectUtils.equals treats two nulls as equal, so criteria without a model match
				// a request without one.
				if (ObjectUtils.equals(processModelInfoId, criteriaObj.getProcessModelInfoId())) {
					this.appendSortInfo();
					return;
				}

				// A stored criteria for another model is dropped. A parse failure also falls
				// through to the fresh criteria below.
				session.remove(getCriteriaSessionKey());

			} catch (ParseException e) {
				log.error(e.getMessage(), e);
			}
		}

		// 条件が無い、または別プロセスのものなら初期化する
		this.criteriaObj = new ProcessInstanceCriteria();
		this.criteriaObj.setProcessModelInfoId(processModelInfoId);
		try {
			// The fresh criteria is saved right away so the next request in the session finds it.
			this.criteria = parser.marshal(this.criteriaObj);
			session.put(getCriteriaSessionKey(), criteria);
		} catch (ParseException e) {
			log.error(e.getMessage(), e);
		}
		this.appendSortInfo();
	}

	private void appendSortInfo() {
		// A blank sort keeps whatever sort property the parsed criteria already had.
		if (StringUtils.isNotBlank(sort)) {
			this.criteriaObj.setSortProperty(sort);
		}
		if (dir != null) {
			this.criteriaObj.setSortDirection(dir);
		}
	}
	
	@Override
	protected CsvBuilder convertCsv(char delimiter, boolean noLocale) {
		// Definitions are reloaded unfiltered, so the CSV has columns for every latest definition,
		// and a null locale is passed when noLocale is set.
		List<ProcessDataDefinition> processDataDefinitions = processDataService.findLatestProcessDataDefinitions(processModelInfo);
		return processDataCsvBuilder.build(processDataDefinitions, processInstances,
				processDataService.findProcessDataInstances(processDataDefinitions, processInstances), noLocale ? null : getLocale(), delimiter);
	}

	
	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public long getCount() {
		return count;
	}

	public void setStart(Integer start) {
		this.start = start;
	}

	public void setLimit(Integer limit) {
		this.limit = limit;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setDir(ProcessInstanceCriteria.SortDirection dir) {
		this.dir = dir;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public List<ProcessInstanceView> getProcessInstances() {
		return processInstances;
	}

	public List<ProcessDataDefinition> getProcessDataDefinitions() {
		return processDataDefinitions;
	}

}
