/*
 * Shows and saves the current user's three feed notification switches for mentions, comments and
 * likes. edit reads each switch from the notification service into the fields and returns INPUT;
 * update writes all three fields back in a single call and adds a saved message.
 */
package com.pelvirio.bpms.userweb.user.action;

import com.pelvirio.bpms.core.service.feed.FeedNotificationService;
import com.pelvirio.bpms.web.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("user-feedNotificationAction")
@Scope("request")
public class FeedNotificationAction extends ActionSupport {

	@Autowired
	private FeedNotificationService feedNotificationService;

	/**
	 * Any flag left unset before update runs keeps this false default and is saved as off.
	 */
	private boolean mentioned = false;
	private boolean commented = false;
	private boolean liked = false;


	public String edit() {
		mentioned = feedNotificationService.getNotificationMentioned(getQuser());
		commented = feedNotificationService.getNotificationCommented(getQuser());
		liked = feedNotificationService.getNotificationLiked(getQuser());
		return INPUT;
	}


	public String update() {
		// All three switches are written together, so each one is overwritten, including those the
		// user did not change.
		feedNotificationService.setNotification(getQuser(), mentioned, commented, liked);
		addMessage(getText("message.Save"));
		return SUCCESS;
	}



	public boolean isMentioned() {
		return mentioned;
	}


	public void setMentioned(boolean mentioned) {
		this.mentioned = mentioned;
	}


	public boolean isCommented() {
		return commented;
	}


	public void setCommented(boolean commented) {
		this.commented = commented;
	}


	public boolean isLiked() {
		return liked;
	}


	public void setLiked(boolean liked) {
		this.liked = liked;
	}
}
