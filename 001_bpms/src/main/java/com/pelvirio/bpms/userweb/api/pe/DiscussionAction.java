/*
 * Appends a message to a work item's discussion and returns the resulting discussion view to the
 * client. Request parameters arrive through the setters. add() passes them unchanged to the
 * discussion service and stores the returned view, which getDiscussion() exposes as JSON. The bean
 * is request-scoped, so the fields hold one request's state, and the setters must run before
 * add().
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.pelvirio.bpms.core.exception.DiscussionAccessException;
import com.pelvirio.bpms.core.exception.DiscussionTooLongException;
import com.pelvirio.bpms.core.exception.WorkitemFinishedException;
import com.pelvirio.bpms.core.model.DiscussionView;
import com.pelvirio.bpms.core.service.DiscussionDataService;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * ディスカッションにおける一連の API 呼び出しを実行する Action です。
 * 
 */
@Component("api-pe-discussion")
@Scope("request")
public class DiscussionAction extends ActionSupport {

	@Autowired
	private DiscussionDataService discussionDataService;

	/**
	 * ワークアイテムID
	 */
	private Long workitemId;

	/**
	 * ディスカッションID
	 */
	private Long id;

	/**
	 * 書き込むメッセージです。
	 */
	private String message;

	/**
	 * add() 成功時にセットされる DiscussionView です。
	 */
	private DiscussionView discussion;

	/**
	 * エラーメッセージです。
	 */
	private String error;

	/**
	 * ディスカッションにコメントを追加します。
	 */
	public String add() throws DiscussionAccessException, WorkitemFinishedException, DiscussionTooLongException {
		// Any of the three declared exceptions propagates out of add(). In that case discussion
		// stays null and SUCCESS is not returned.
		discussion = discussionDataService.append(workitemId, id, message);
		return SUCCESS;
	}

	@JSON
	public DiscussionView getDiscussion() {
		return discussion;
	}

	public void setWorkitemId(Long workitemId) {
		this.workitemId = workitemId;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
