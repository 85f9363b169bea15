/*
 * Returns the board comment for one node of a process model as a UTF-8 byte stream. view must run
 * first: it checks both request ids, resolves the model to its ProcessModelInfo and loads the
 * board, and getInputStream then reads the comment from that board.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.pelvirio.bpms.core.dao.ActivityBoardDao;
import com.pelvirio.bpms.core.model.ActivityBoard;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.annotation.Resource;

public class ActivityBoardAction extends ActionSupport {
	private Long processModelId;
	private Long nodeNumber;
	private ActivityBoard activityBoard;

	@Resource
	private ActivityBoardDao activityBoardDao;

	public void setProcessModelId(Long processModelId) {
		this.processModelId = processModelId;
	}

	public void setNodeNumber(Long nodeNumber) {
		this.nodeNumber = nodeNumber;
	}

	public String view() {
		// Both ids are required, and a missing one throws IllegalArgumentException instead of
		// producing a result.
		if (this.processModelId == null || this.nodeNumber == null) {
			throw new IllegalArgumentException();
		}

		ProcessModel processModel = getQbpmContext().findProcessModel(this.processModelId);
		// The board is looked up by the model's ProcessModelInfo together with the node number,
		// not by the ProcessModel itself.
		ProcessModelInfo processModelInfo = processModel.getProcessModelInfo();
		this.activityBoard = this.activityBoardDao.queryByProcessModelInfoAndNodeNumber(
				processModelInfo, this.nodeNumber);

		return "success";
	}

	public InputStream getInputStream() {
		// A missing board and a null comment both become an empty string, so the response is zero
		// bytes rather than an error.
		String aComment = (this.activityBoard == null ? "" : this.activityBoard
				.getComment());

		if (aComment == null) {
			aComment = "";
		}

		try {
			return new ByteArrayInputStream(aComment.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this branch is not reached in practice,
			// and wrapping the exception in IOError keeps the getter free of checked exceptions.
			throw new IOError(e);
		}
	}
}
