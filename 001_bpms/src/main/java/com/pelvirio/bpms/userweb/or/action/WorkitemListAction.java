/*
 * Lists the workitems of process instances the current user is involved in, with paging, sorting
 * and CSV export, for a request-scoped XWork action managed by Spring. Search conditions arrive
 * either as a serialized criteria string, which is parsed into a WorkitemCriteria, or, when that
 * string is null, are built from an easy-search option and an optional offer date and then
 * serialized back into the string. listView prepares criteria and loads the model choices for the
 * page. list validates the paging fields, prepares criteria and queries one page. listAllCsv
 * fetches every involved workitem of the model and renders CSV whose rows start with the process
 * instance columns of ProcessInstanceListAction.
 */
package com.pelvirio.bpms.userweb.or.action;

import com.opensymphony.xwork2.TextProvider;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.api.ListLimit;
import com.pelvirio.bpms.api.PositiveInteger;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.OrQbpmContext;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteria;
import com.pelvirio.bpms.core.search.processinstance.WorkitemCriteria;
import com.pelvirio.bpms.core.search.processinstance.WorkitemCriteriaParser;
import com.pelvirio.bpms.util.CsvBuilder;
import com.pelvirio.bpms.util.SearchResult;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Request scope gives each request a fresh instance, so the fields filled from parameters and
 * query results are never shared between requests.
 */
@Component("or-workitemListAction")
@Scope("request")
public class WorkitemListAction extends ListActionSupport {

	private static final Logger log = LoggerFactory
			.getLogger(WorkitemListAction.class);

	private WorkitemCriteriaParser parser = WorkitemCriteriaParser.getInstance();

	/**
	 * -1 means no model is selected; listView loads processModelInfo only for a non-null,
	 * non-negative id.
	 */
	protected Long processModelInfoId = -1L;

	protected ProcessModelInfo processModelInfo;

	//所能选择的简单检索选项
	private Set<EasySearchOption> options = EnumSet.allOf(EasySearchOption.class);

	//当前选中的简单检索选项
	protected EasySearchOption option = EasySearchOption.END;

	//当前选中的申请日期
	private String offerDatetime;

	/**
	 * Set by prepareCriteria and then passed to the workitem query in list.
	 */
	protected WorkitemCriteria criteriaObj;

	/**
	 * Holds the serialized search conditions; null selects the option-based path in
	 * prepareCriteria, which then stores the marshalled result here.
	 */
	private String criteria;

	protected List<ProcessModelInfo> processModelInfos;

	protected List<WorkitemView> workitemViews;

	protected long resultCount = 0;

	/**
	 * start and limit stay strings so the annotation checks run in list before Integer.parseInt
	 * converts them.
	 */
	@PositiveInteger(message = "InvalidStart")
	protected String start = "0";

	@ListLimit(message = "InvalidLimit")
	protected String limit = "1";

	protected String sort = "offerDatetime";

	protected ProcessInstanceCriteria.SortDirection dir =
			ProcessInstanceCriteria.SortDirection.DESC;

	/**
	 * Order must match the append order in appendCsvBodies: twelve keys for twelve values, from
	 * node number to end datetime.
	 */
	static final String[] CSV_HEAD_KEYS = new String[] {
			"label.Node.NodeNumber",
			"label.Activity.Name",
			"label.Workitem.State",
			"label.Workitem.TimeLimitDatetime",
			"label.Workitem.AllocatedQuserId",
			"label.Workitem.AllocatedQuser",
			"label.Workitem.AllocatedQgroupId",
			"label.Workitem.AllocatedQgroup",
			"label.Workitem.CreateDatetime",
			"label.Workitem.AllocateDatetime",
			"label.Workitem.StartDatetime",
			"label.Workitem.EndDatetime"
	};

	@Autowired
	private OrQbpmContext orQbpmContext;

	@Autowired
	private EntryValidator entryValidator;

	/**
	 * A criteria string that fails to parse is dropped and rebuilt from option, so the view page
	 * still renders instead of reporting a validation error.
	 */
	protected void prepareViewCriteria() {
		try {
			prepareCriteria();
		} catch (ValidationException e) {
			criteria = null;
			try {
				prepareCriteria();
			} catch (ValidationException e2) {
				//nothing more
			}
		}
	}

	public String listView() {
		prepareViewCriteria();

		processModelInfos = orQbpmContext
				.findInvolvedProcessModelInfos();

		// A null or negative id leaves processModelInfo unset.
		if (processModelInfoId != null && processModelInfoId >= 0)
			processModelInfo = orQbpmContext
					.findInvolvedProcessModelInfo(processModelInfoId);

		return "success";
	}

	@Override
	public String list() throws ValidationException {
		// Runs the annotation checks on start and limit first; without them, non-numeric text
		// would make parseInt below throw NumberFormatException.
		entryValidator.validate(this);

		prepareCriteria();

		SearchResult<WorkitemView> result = orQbpmContext.findInvolvedWorkitems(
				processModelInfoId, criteriaObj, Integer.parseInt(start),
				Integer.parseInt(limit));

		workitemViews = result.getResults();
		resultCount = result.getResultCount();

		return "success";
	}

	protected void prepareCriteria() throws ValidationException {
		// Parsed path: the string from the request decides the conditions, and option and
		// offerDatetime are ignored.
		if (criteria != null) {
			try {
				criteriaObj = parser.unmarshal(criteria);
			} catch (ParseException e) {
				if (log.isWarnEnabled())
					log.warn(e.getMessage(), e);
				// Reports the parse failure as a validation error on the field "criteria",
				// carrying the raw string.
				throw new ValidationException(ErrorCode.Validation.name(), e.getMessage(),
						"criteria", criteria);
			}
			// Request sort and dir replace the sort stored in the parsed string.
			appendSortInfo();

			// The model id inside the criteria wins over any processModelInfoId request parameter.
			processModelInfoId = criteriaObj.getProcessModelInfoId();
		} else {  // criteria == null
			criteriaObj = new WorkitemCriteria();
			criteriaObj.setProcessModelInfoId(processModelInfoId);

			// A null option falls back to END, the same as the field default.
			if (null == option) option = EasySearchOption.END;

			switch (option) {
			case END: // ended
				criteriaObj.setWorkitemStates(EnumSet.of(Workitem.State.ENDED));

				break;
			case END_1WEEK: // ended 1week
				criteriaObj.setWorkitemStates(EnumSet.of(Workitem.State.ENDED));
				// Date bounds are stored as expression text rather than dates; here the end date
				// starts at today minus seven days.
				criteriaObj.setWorkitemEndDateFrom("#today.addDays(-7)");
				break;

			case END_THIS_MONTH: // 终了今月
				criteriaObj.setWorkitemStates(EnumSet.of(Workitem.State.ENDED));
				criteriaObj.setWorkitemEndDateFrom("#today.getFirstTimeInMonth()");
				break;

			// For example, the bounds run from the first time of the previous month to the last
			// time of that month.
			case END_LAST_MONTH: // 上月终了
				criteriaObj.setWorkitemStates(EnumSet.of(Workitem.State.ENDED));
				criteriaObj.setWorkitemEndDateFrom("#today.addMonths(-1).getFirstTimeInMonth()");
				criteriaObj.setWorkitemEndDateTo("#today.addMonths(-1).getLastTimeInMonth()");
				break;

			// Limits instances to STARTED and workitems to the active states, so a workitem must
			// be both in a running instance and still open.
			case OPERATING: // 进行中
				criteriaObj.setStates(EnumSet.of(ProcessInstance.State.STARTED));
				criteriaObj.setWorkitemStates(Workitem.State.activeStates);
				break;

			case TIMELIMIT_PAST: // 期限过去
				criteriaObj.setStates(EnumSet.of(ProcessInstance.State.STARTED));
				criteriaObj.setWorkitemStates(Workitem.State.activeStates);
				// Only workitems whose time limit is no later than now, meaning overdue.
				criteriaObj.setWorkitemTimeLimitTo("#now");
				break;

			case TIMELIMIT_1WEEK: // 期限1week
				criteriaObj.setStates(EnumSet.of(ProcessInstance.State.STARTED));
				criteriaObj.setWorkitemStates(Workitem.State.activeStates);
				criteriaObj.setWorkitemTimeLimitFrom("#now");
				criteriaObj.setWorkitemTimeLimitTo("#now.addDays(7)");
				break;

			// This case and PROCESS_FAILED filter on instance state only, so workitems of every
			// state are included.
			case PROCESS_STARTED: // 案件完了前
				criteriaObj.setStates(EnumSet.of(
						ProcessInstance.State.STARTED));
				break;

			case PROCESS_FAILED: // 异常中止
				criteriaObj.setStates(EnumSet.of(
						ProcessInstance.State.FAILED));
				break;

			// ALL lands here and adds no state or date filter, leaving the model id, offer date
			// and sort.
			default:
				break;
			}

			
			// A null or blank offer date adds no lower bound.
			if(StringUtils.isNotBlank(offerDatetime)) {
				criteriaObj.setWorkitemOfferDateFrom(offerDatetime);	
			}
			

			appendSortInfo();
			try {
				// Writes the built criteria back to the string so the page can resubmit it on the
				// parsed path. A marshal failure becomes an Error, not a validation error.
				criteria = parser.marshal(criteriaObj);
			} catch (ParseException e) {
				//出错了，可能有bug
				log.error(e.getMessage(), e);
				throw new Error(e);
			}
		}
	}

	private void appendSortInfo() {
		// A blank sort or a null dir leaves the criteria's own defaults in place.
		if (StringUtils.isNotBlank(sort))
			criteriaObj.setSortProperty(sort);

		if (dir != null)
			criteriaObj.setSortDirection(dir);
	}

	@Override
	protected CsvBuilder convertCsv(char delimiter, boolean noLocale) {
		CsvBuilder csvBuilder = new CsvBuilder(delimiter);

		ProcessInstanceListAction.appendCsvHeaders(csvBuilder, this, noLocale);
		appendCsvHeaders(csvBuilder, this, noLocale);
		csvBuilder.newLine();

		for (WorkitemView workitemView : workitemViews) {
			ProcessInstanceListAction.appendCsvBodies(csvBuilder, workitemView, noLocale);
			appendCsvBodies(csvBuilder, workitemView, noLocale);
			csvBuilder.newLine();
		}
		return csvBuilder;
	}

	protected static void appendCsvHeaders(CsvBuilder csvBuilder,
			TextProvider provider, boolean noLocale) {
		for (String key : CSV_HEAD_KEYS) {
			if (noLocale)
				csvBuilder.append(key);
			else
				csvBuilder.append(provider.getText(key));
		}
	}

	protected static void appendCsvBodies(CsvBuilder csvBuilder,
			WorkitemView workitemView, boolean noLocale) {

		csvBuilder.append(workitemView.getNodeNumber());
		csvBuilder.append(workitemView.getNodeName());
		// name() gives the bare constant; the other branch passes the State object and leaves its
		// text to CsvBuilder.
		if (noLocale) {
			csvBuilder.append(workitemView.getState().name());
		} else {
			csvBuilder.append(workitemView.getState());
		}
		csvBuilder.append(workitemView.getTimeLimitDatetime());
		csvBuilder.append(workitemView.getAllocatedQuserId());
		csvBuilder.append(workitemView.getAllocatedQuserName());
		csvBuilder.append(workitemView.getAllocatedQgroupId());
		csvBuilder.append(workitemView.getAllocatedQgroupName());
		csvBuilder.append(workitemView.getCreateDatetime());
		csvBuilder.append(workitemView.getAllocateDatetime());
		csvBuilder.append(workitemView.getStartDatetime());

		csvBuilder.append(workitemView.getEndDatetime());

	}

	public String listAllCsv() {
		// Ignores criteria, start and limit, so every involved workitem of the model is exported.
		workitemViews = orQbpmContext.findInvolvedWorkitems(processModelInfoId)
				.getResults();
		convertCsv();
		return "success";
	}

	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public Set<EasySearchOption> getOptions() {
		return options;
	}

	public EasySearchOption getOption() {
		return option;
	}

	public void setOption(EasySearchOption option) {
		this.option = option;
	}

	
	public void setOfferDatetime(String offerDatetime) {
		this.offerDatetime = offerDatetime;
	}

	

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public List<ProcessModelInfo> getProcessModelInfos() {
		return processModelInfos;
	}

	/**
	 * Returns the same list as getWorkitemViews, under a second property name.
	 */
	public List<WorkitemView> getWorkitems() {
		return workitemViews;
	}

	public List<WorkitemView> getWorkitemViews() {
		return workitemViews;
	}

	public long getResultCount() {
		return resultCount;
	}

	/**
	 * Returns the same value as getResultCount.
	 */
	public long getCount() {
		return resultCount;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public void setLimit(String limit) {
		this.limit = limit;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setDir(ProcessInstanceCriteria.SortDirection dir) {
		this.dir = dir;
	}

	public enum EasySearchOption {
		END, 
		END_1WEEK,
		END_THIS_MONTH,
		END_LAST_MONTH,
		OPERATING,
		TIMELIMIT_PAST,
		TIMELIMIT_1WEEK,
		PROCESS_STARTED,
		PROCESS_FAILED,
		ALL;

		@Override
		public String toString() {
			// Looks up a label keyed by the constant name and falls back to the key itself; for
			// example, END gives "label.or.Workitem.list.END" when no message exists. It depends
			// on a current context and locale being available from QbpmConfiguration.
			MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext()
					.getApplicationContext();
			Locale locale = QbpmConfiguration.getLocale();
			return messageSource.getMessage("label.or.Workitem.list." + name(), null,
					"label.or.Workitem.list." + name(), locale);
		}
	}

}
