/*
 * Lists process instances that match a criteria, either as a page for the screen or as CSV.
 * listView prepares the criteria and loads the report and model shown around the list, and list
 * fetches one page of results. convertCsv turns processInstances, which an earlier call must have
 * filled, into CSV. It adds process data columns only for definitions named in the criteria, and
 * only when the user may view process data history. listAllCsv exports every authorized instance
 * of the model without data columns.
 */
package com.pelvirio.bpms.userweb.pim.action;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Lists;
import com.google.common.collect.Table;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.PdvQbpmContext;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.search.processinstance.AbstractDataCriteria;
import com.pelvirio.bpms.core.service.ProcessDataCsvBuilder;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.util.CsvBuilder;
import com.pelvirio.bpms.util.SearchResult;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pim-processInstanceListAction")
@Scope("request")
public class ProcessInstanceListAction extends AbstractProcessInstanceListAction {

	final static Logger log = LoggerFactory.getLogger(ProcessInstanceListAction.class);

	@Autowired private PimQbpmContext pimQbpmContext;
	@Autowired private PdvQbpmContext pdvQbpmContext;
	/**
	 * The parent's validator field is private, so this class keeps its own injection, used to
	 * validate the action itself in list.
	 */
	@Autowired private EntryValidator entryValidator;
	@Autowired private ProcessModelInfoDao processModelInfoDao;
	@Autowired private ProcessDataService processDataService;
	@Autowired private ProcessDataCsvBuilder processDataCsvBuilder;

	/**
	 * -1 means no report; listView loads one only for ids of zero or above.
	 */
	private long reportId = -1;

	//view
	private ProcessInstanceReport report;
	protected ProcessModelInfo processModelInfo;

	//list
	private List<ProcessInstanceView> processInstances;
	private long count;

	//csv
	private List<ProcessDataDefinition> processDataDefinitions;

	public String listView() throws ValidationException {

		//criteriaObj の生成
		prepareCriteria();

		if (reportId >= 0) {
			report = pdvQbpmContext.findReport(reportId);
		}

		if (processModelInfoId != null && processModelInfoId >= 0) {
			// Uses findOrException here, while convertCsv uses find and tolerates a null result.
			processModelInfo = processModelInfoDao.findOrException(processModelInfoId);

			return SUCCESS;
		}

		return SUCCESS;
	}

	/**
	 * 検索条件で選ばれているプロセスデータだけに絞り込む。ProcessDataDefinitionsを取得。
	 * ・プロセスモデルがある場合のみ
	 * ・プロセスデータを画面から選んでいる（criterias）場合のみ
	 * */
	private void findDefinitions() {
		processDataDefinitions = processDataService.findLatestProcessDataDefinitions(processModelInfo);

		// Iterator.remove drops definitions while walking the list; each one is kept only if some
		// data criterion has the same number. For example, definitions 1, 2 and 3 with a criterion
		// on 2 leave only 2, and a criteria with no data conditions leaves the list empty.
		Iterator<ProcessDataDefinition> iterator = processDataDefinitions.iterator();
		while (iterator.hasNext()) {
			ProcessDataDefinition def = iterator.next();
			boolean find = false;
			for (AbstractDataCriteria dataCriteria : criteriaObj.getDataCriteria()) {
				if (def.getProcessDataDefinitionNumber().longValue() == dataCriteria.getDataDefinitionNumber().longValue()) {
					find = true;
				}
			}
			if (!find) {
				iterator.remove();
			}
		}
	}

	@Override
	public String list() throws ValidationException {
		// Validating the action checks the start and limit annotations, so the parseInt calls
		// below get numeric strings; prepareCriteria must run before the search because it may
		// replace processModelInfoId from the criteria.
		entryValidator.validate(this);
		prepareCriteria();


		SearchResult<ProcessInstanceView> result = pimQbpmContext.findAuthorizedProcessInstances(processModelInfoId, criteriaObj,  Integer.parseInt(start),Integer.parseInt(limit));
		processInstances = result.getResults();
		count = result.getResultCount();

		return SUCCESS;
	}

	public String listAllCsv() throws ValidationException {
		processInstances = pimQbpmContext.findAuthorizedProcessInstances(processModelInfoId).getResults();
		// Passes no definitions and an empty table, so the builder receives instances without any
		// process data.
		processDataDefinitions = Lists.newArrayList();
		final Table<ProcessInstanceView, ProcessDataDefinition, ProcessDataInstance> dataTable = HashBasedTable.create();

		CsvBuilder csvBuilder = processDataCsvBuilder.build(processDataDefinitions, processInstances, dataTable, getLocale(), ',');
		try {
			// inputStream is inherited; the CSV text is encoded as UTF-8 bytes.
			inputStream = new ByteArrayInputStream(csvBuilder.toString().getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e) {
			throw new IOError(e);
		}

		return SUCCESS;
	}

	@Override
	protected CsvBuilder convertCsv(char delimiter,boolean noLocale) {
		Table<ProcessInstanceView, ProcessDataDefinition, ProcessDataInstance> dataTable = HashBasedTable.create();
		// Data columns need a model that exists and PROCESS_DATA_HISTORY_VIEWER authority on it;
		// otherwise the empty table created above is used.
		if (processModelInfoId != null && processModelInfoId >= 0) {
			processModelInfo = processModelInfoDao.find(processModelInfoId);
			if (processModelInfo != null && getQuser().hasProcessAuthority(processModelInfo, ProcessAuthority.Type.PROCESS_DATA_HISTORY_VIEWER)) {
				findDefinitions();
				dataTable = processDataService.findProcessDataInstances(processDataDefinitions, processInstances);
			}
		}
		// Ensures the builder gets a list even when the model branch was skipped.
		if (processDataDefinitions == null) {
			processDataDefinitions = Lists.newArrayList();
		}
		Locale locale = null;
		// With noLocale set, the builder receives a null locale.
		if(!noLocale){
			locale = getLocale();
		}
		CsvBuilder csvBuilder = processDataCsvBuilder.build(processDataDefinitions, processInstances, dataTable, locale, delimiter);
		return csvBuilder;
	}

	public void setReportId(Long reportId) {
		this.reportId = reportId;
	}

	public long getCount() {
		return count;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public ProcessInstanceReport getReport() {
		return report;
	}

	public List<ProcessInstanceView> getProcessInstances() {
		return processInstances;
	}

	public List<ProcessDataDefinition> getProcessDataDefinitions() {
		return processDataDefinitions;
	}

}
