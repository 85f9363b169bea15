/*
 * Exposes popular-topic statistics together with the two timestamps that the topic service reports
 * for their calculation. popularList() copies the list and both timestamps into fields, and the
 * getters return them. Until popularList() runs, all three getters return null.
 */
package com.pelvirio.bpms.userweb.feed.action;

import com.pelvirio.bpms.core.model.feed.TopicStatistics;
import com.pelvirio.bpms.core.service.feed.TopicService;
import com.pelvirio.bpms.web.ActionSupport;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * トピックに関する Action です。
 * 
 */
@Component("feed-topicAction")
@Scope("request")
public class TopicAction extends ActionSupport {
	@Autowired
	private TopicService topicService;

	public String popularList() {
		statistics = topicService.getStatistics();
		// The timestamps are read in separate calls after the statistics, and this action does not
		// check that all three come from the same calculation.
		timestamp = topicService.getCalcTimestamp();
		from = topicService.getCalcFrom();
		return SUCCESS;
	}

	private List<TopicStatistics> statistics;
	private Timestamp timestamp;
	private Timestamp from;

	public List<TopicStatistics> getStatistics() {
		return statistics;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public Timestamp getFrom() {
		return from;
	}

}
