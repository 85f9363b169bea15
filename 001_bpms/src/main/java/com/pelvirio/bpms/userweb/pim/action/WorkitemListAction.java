/*
 * Serves work item lists restricted to what the current user is authorized to see, replacing the
 * inherited lookups with PimQbpmContext calls. listView fills the process model choices, list runs
 * a validated and paged search, and listAllCsv loads every authorized work item of one model for
 * CSV output.
 */
package com.pelvirio.bpms.userweb.pim.action;

import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.model.WorkitemView;
import com.pelvirio.bpms.util.SearchResult;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pim-workitemListAction")
@Scope("request")
public class WorkitemListAction extends com.pelvirio.bpms.userweb.or.action.WorkitemListAction {

	@Autowired
	private PimQbpmContext pimQbpmContext;

	@Autowired
	private EntryValidator entryValidator;

	@Override
	public String listView() {
		prepareViewCriteria();

		processModelInfos = pimQbpmContext.findAuthorizedProcessModelInfos();
		// Only a non-negative id selects one model, so a null or negative id skips this lookup
		// entirely.
		if (processModelInfoId != null && processModelInfoId >= 0) {
			processModelInfo = pimQbpmContext
					.findAuthorizedProcessModelInfo(processModelInfoId);
		}

		return "success";
	}

	@Override
	public String list() throws ValidationException{

		// A failed check throws ValidationException out of list() before any criteria are built or
		// any search runs.
		this.entryValidator.validate(this);

		if (this.option == null) {
			this.option = EasySearchOption.END;
		}

		prepareCriteria();

		// start and limit arrive as strings and are parsed here, so a non-numeric value makes
		// Integer.parseInt throw NumberFormatException.
		SearchResult<WorkitemView> result = this.pimQbpmContext
				.findAuthorizedWorkitems(this.processModelInfoId, criteriaObj,
				Integer.parseInt(start), Integer.parseInt(limit));

		// The page rows and the total match count are kept apart, so the view can show one page
		// alongside the overall count.
		this.workitemViews = result.getResults();
		this.resultCount = result.getResultCount();

		return "success";
	}
	
	@Override
	public String listAllCsv() {
		// No criteria and no paging apply here, and convertCsv works from the workitemViews set on
		// this line.
		this.workitemViews = this.pimQbpmContext.findAuthorizedWorkitems(this.processModelInfoId).getResults();
		convertCsv();
		return "success";
	}
}
