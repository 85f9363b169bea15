/*
 * Handles DWR calls from the discussion page. Each call reads the login user from the HTTP
 * session, gets the Discussion from discussionFactory and forwards to it, and reports failures
 * only to the calling script session through DiscussionClient functions. A missing user gives
 * error_session. discussionFactory.get throws IllegalStateException when the discussion was not
 * created or the user has no access for that work item.
 */
package com.pelvirio.bpms.userweb.pe.discussion;

import com.pelvirio.bpms.core.model.Quser;

import javax.annotation.Resource;

import org.directwebremoting.Browser;
import org.directwebremoting.ScriptSessions;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscussionFacade {
	private static final Logger log = LoggerFactory.getLogger(DiscussionFacade.class);

	@Resource
	DiscussionFactory discussionFactory;

	public void init(long dataInstanceId, long workitemId) {
		log.info(new StringBuilder("init() dataInstanceId:")
				.append(dataInstanceId).append(" sessionId:")
				.append(WebContextFactory.get().getScriptSession().getId())
				.append(" workitemId:").append(workitemId)
				.toString());
		WebContext webContext = WebContextFactory.get();
		Quser quser = currentQuser();
		if (quser == null) {
			sendSessionError();
			return;
		}
		// Every exception, the inaccessible case included, becomes the generic error here, unlike
		// in refresh.
		try {
			Discussion discussion = discussionFactory.get(dataInstanceId, workitemId, quser);
			discussion.initSession(webContext, quser, workitemId);
		} catch (Exception e) {
			log.error("error while initializing a discussion", e);
			sendError();
		}
	}

	public void refresh(long dataInstanceId, long workitemId) {
		WebContext webContext = WebContextFactory.get();
		Quser quser = currentQuser();
		if (quser == null) {
			sendSessionError();
			return;
		}
		try {
			Discussion discussion = discussionFactory.get(dataInstanceId, workitemId, quser);
			discussion.refresh(webContext, quser, workitemId);
		} catch (IllegalStateException  e) {
			log.error("error while refreshing a discussion", e);
			sendFinishedError();
		} catch (Exception e) {
			log.error("error while refreshing a discussion", e);
			sendError();
		}
	}

	private Quser currentQuser() {
		Quser quser = (Quser) WebContextFactory.get().getSession().getAttribute("session_key_login_user");
		return quser;
	}

	public void addMessage(long dataInstanceId, long workitemId, String value) {
		WebContext webContext = WebContextFactory.get();
		log.info(new StringBuilder("addMessage() dataInstanceId:")
				.append(dataInstanceId).append(" sessionId:")
				.append(webContext.getScriptSession().getId())
				.append(" workitemId:").append(workitemId)
				.toString());
		try {
			// A null value throws here and ends in the generic error; blank text returns before
			// the user is looked up.
			value = value.trim();
			if (value.length() == 0) {
				return; //Ignore empty value
			}
			Quser quser = currentQuser();
			if (quser == null) {
				sendSessionError();
				return;
			}
			Discussion discussion = discussionFactory.get(dataInstanceId, workitemId, quser);
			// Registering the caller's session first puts it in the publish target set, so the
			// sender also receives the updated text.
			discussion.refresh(webContext, quser, workitemId);
			discussion.append(Discussion.format(value, quser.getName()));
		} catch (Exception e) {
			log.error("error while adding a discussion", e);
			sendError();
		}
	}

	public void debug() {
		discussionFactory.debug();
	}

	/**
	 * Targets only the script session of the current DWR request, so it needs one to be active.
	 */
	private void callFunction(final String function) {
		Browser.withSession(WebContextFactory.get().getScriptSession().getId(), new Runnable() {
			@Override
			public void run() {
				ScriptSessions.addFunctionCall(function);
			}
		});
	}

	private void sendError() {
		callFunction("DiscussionClient.error");
	}

	private void sendFinishedError() {
		callFunction("DiscussionClient.error_finished");
	}

	private void sendSessionError() {
		callFunction("DiscussionClient.error_session");
	}

}
