/*
 * Manages follow relations for the current user through FollowService. check answers for a batch
 * of user ids, follow and unfollow change a single relation, and findFollowee and findFollower
 * list the users on either side. Those lists are wrapped as QuserEntryView for output.
 */
package com.pelvirio.bpms.userweb.api.feed;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.api.user.QuserEntryView;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Follow;
import com.pelvirio.bpms.core.service.feed.FollowService;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-feed-quserAction")
@Scope("request")
public class QuserAction extends ApiActionSupport {

	@Autowired
	private FollowService followService;

	// parameters
	private Long quserId;
	/**
	 * Used only by check(), which sends the whole batch in one service call.
	 */
	private List<Long> quserIds;

	// responses
	private Map<Long, Boolean> following;
	private Follow follow;
	private List<QuserEntryView> qusers;

	public String check() {
		// The result is a map from user id to a boolean and is serialised as "following".
		following = followService.isFollowing(getQuser(), quserIds);
		return "success";
	}

	public String follow() {
		follow = followService.follow(getQuser(), quserId);
		return "success";
	}

	public String unfollow() {
		follow = followService.unfollow(getQuser(), quserId);
		return "success";
	}

	public String findFollowee() {
		// Lists.transform returns a lazy view, so apply runs on every element read, for example
		// during JSON serialisation, and builds a new QuserEntryView each time; changes to the
		// underlying list show through.
		qusers = Lists.transform(
				followService.findFollowee(getQuser()),
				new Function<Quser, QuserEntryView>() {
					@Override
					public QuserEntryView apply(Quser input) {
						return new QuserEntryView(input);
					}
				});
		return "success";
	}

	public String findFollower() {
		// Same lazy wrapping as findFollowee, applied to the users who follow the current user.
		qusers = Lists.transform(
				followService.findFollower(getQuser()),
				new Function<Quser, QuserEntryView>() {
					@Override
					public QuserEntryView apply(Quser input) {
						return new QuserEntryView(input);
					}
				});
		return "success";
	}

	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}

	public void setQuserIds(List<Long> quserIds) {
		this.quserIds = quserIds;
	}

	public Follow getFollow() {
		return follow;
	}

	public Map<Long, Boolean> getFollowing() {
		return following;
	}

	public List<QuserEntryView> getQusers() {
		return qusers;
	}

}
