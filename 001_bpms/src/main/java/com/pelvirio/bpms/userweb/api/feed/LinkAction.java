/*
 * Resolves a URL sent by the client into a FeedLink through FeedLinkService and returns it as JSON
 * under "link". Only the url parameter is bound; check passes it to the service and stores the
 * result for the getter.
 */
package com.pelvirio.bpms.userweb.api.feed;

import com.pelvirio.bpms.core.model.feed.FeedLink;
import com.pelvirio.bpms.core.service.feed.FeedLinkService;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.net.MalformedURLException;

import org.apache.struts2.json.annotations.JSON;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-feed-linkAction")
@Scope("request")
public class LinkAction extends ApiActionSupport {

	@Autowired
	private FeedLinkService feedLinkService;

	// parameters
	private Long id;
	private String url;
	// response
	private FeedLink feedLink;

	/**
	 * Declares MalformedURLException, so that exception from createLink leaves the action instead
	 * of being handled here.
	 */
	public String check() throws MalformedURLException {
		feedLink = feedLinkService.createLink(url);
		return "success";
	}

	/**
	 * Renames the JSON property from "feedLink" to "link".
	 */
	@JSON(name = "link")
	public FeedLink getFeedLink() {
		return feedLink;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
