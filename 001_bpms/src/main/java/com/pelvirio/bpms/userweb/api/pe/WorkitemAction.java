/*
 * Accepts a batch of workitems in one request. The ids are bound as a long array, and
 * batchAccept() rejects an absent or empty array before passing it to the context. The
 * per-workitem results that come back are exposed through getResults.
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.model.WorkitemOpResult;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pe-workitemAction")
@Scope("request")
public class WorkitemAction extends ActionSupport {

	@Autowired
	private PeQbpmContext peQbpmContext;

	private long[] workitemIds;

	private List<WorkitemOpResult> results;

	public String batchAccept() throws ValidationException {
		// A null array and an empty array are treated the same, so the context is never called
		// with no ids.
		if (workitemIds == null || workitemIds.length == 0) {
			ValidationException exception = new ValidationException();
			// Marked non-composite with the single code InvalidId, since the whole request is
			// rejected rather than any one entry.
			exception.setComposite(false);
			exception.setErrorCode(ErrorCode.InvalidId);
			throw exception;
		}

		// One result is returned for each workitem, so a failure on one id is reported in its
		// result and does not end the request.
		results = peQbpmContext.acceptWorkitems(workitemIds);

		return "success";
	}

	public List<WorkitemOpResult> getResults() {
		return results;
	}

	public void setWorkitemIds(long[] workitemIds) {
		this.workitemIds = workitemIds;
	}

}
