/*
 * Keeps one discussion text per data instance, mirrored from discussionDataService, and pushes it
 * to browser script sessions through DWR. initSession and refresh record the caller's script
 * session id and tag that session with the user and the work item, and publish sends the whole
 * text to every recorded session. append reloads the text, extends it, saves it and republishes
 * it. connectedUsers says which users may reach the discussion for each work item, and
 * closeWorkitem tells that work item's sessions that it has finished and removes its users.
 */
package com.pelvirio.bpms.userweb.pe.discussion;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.DiscussionDataService;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.directwebremoting.Browser;
import org.directwebremoting.Container;
import org.directwebremoting.ScriptBuffer;
import org.directwebremoting.ScriptSession;
import org.directwebremoting.ScriptSessions;
import org.directwebremoting.ServerContextFactory;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;
import org.directwebremoting.extend.ScriptSessionManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Discussion {
	private static final Logger log = LoggerFactory.getLogger(Discussion.class);

	long dataInstanceId; //package-private for debug
	private StringBuilder content;
	private DiscussionDataService discussionDataService;
	/**
	 * Script session ids that publish targets; registerSession adds them, and this class never
	 * removes any.
	 */
	private Set<String> connectedSession = new HashSet<String>();
	private Map<Long, Set<Quser>> connectedUsers = new HashMap<Long, Set<Quser>>(); // workitemId=>Qusers

	private static final String FORMAT_COMMENT_HEADER = "------- [%s] <%s>";
	/**
	 * "------- [" is used to find the header line of the last comment.
	 */
	private static final String FORMAT_COMMENT_HEADER_SCAN = "------- [";

	public Discussion(DiscussionDataService discussionDataService, long dataInstanceId) {
		this.discussionDataService = discussionDataService;
		this.dataInstanceId = dataInstanceId;
		refreshContent();
	}

	/**
	 * A null stored value leaves the cache empty.
	 */
	private void refreshContent() {
		this.content = new StringBuilder();
		if (discussionDataService.getValue(dataInstanceId) != null) {
			content.append(discussionDataService.getValue(dataInstanceId));
		}
	}

	public synchronized void addUser(long workitemId, Quser quser) {
		Set<Quser> users = connectedUsers.get(workitemId);
		if (users == null) {
			users = new HashSet<Quser>();
			connectedUsers.put(workitemId, users);
		}
		users.add(quser);
	}

	public synchronized boolean isAccessible(long workitemId, Quser quser) {
		Set<Quser> users = connectedUsers.get(workitemId);
		if (users == null) {
			return false;
		}
		return users.contains(quser);
	}

	public synchronized void closeWorkitem(long workitemId) {

		log.info(new StringBuilder("close DWR sessions for workitemId= ")
				.append(workitemId).toString());

        Container container = ServerContextFactory.get().getContainer();
        ScriptSessionManager manager = container.getBean(ScriptSessionManager.class);

		Long wid = Long.valueOf(workitemId);
		for (org.directwebremoting.ScriptSession scriptSession : manager.getAllScriptSessions()) {
			// registerSession stores the work item id as an autoboxed Long, so equals with a Long
			// matches it.
			if (wid.equals(scriptSession.getAttribute("session_key_workitem_id"))){
				log.info(new StringBuilder("close DWR sessions id=")
						.append(scriptSession.getId()).toString());
				ScriptBuffer buf = new ScriptBuffer();
				buf.appendCall("DiscussionClient.error_finished");
				scriptSession.addScript(buf);
			}
        }

		// After removal, isAccessible returns false for this work item's users, and isActive turns
		// false once no work item remains.
		connectedUsers.remove(workitemId);
	}

	public synchronized void initSession(WebContext context, Quser quser, long workitemId) {
		// Order matters: reload first so the pushed text is current, register next so the caller's
		// session is inside the publish filter, then publish.
		refreshContent();
		registerSession(context, quser, workitemId);
		publish();
	}

	public synchronized void refresh(WebContext context, Quser quser, long workitemId) {
		registerSession(context, quser, workitemId);
	}

	public synchronized void append(String updatedText) {
		// The check uses the cached text before the reload; on overflow only the calling session
		// gets error_maxlength, and nothing is saved.
		if (content.length() + updatedText.length() > Constants.DB_STRING_DISCUSSION_LENGTH) {
			sendMaxLengthError();
			return;
		}
		refreshContent();
		content.append(updatedText);
		discussionDataService.saveValue(dataInstanceId, content.toString());
		publish();
		WebContext context = WebContextFactory.get();
		if (context != null) {
			String sessionId = context.getScriptSession().getId();
			Browser.withSession(sessionId, new Runnable() {
				@Override
				public void run() {
					ScriptSessions.addFunctionCall("DiscussionClient.clear_input", new Object[] { dataInstanceId });
				}
			});
		}
	}

	private void registerSession(WebContext context, Quser quser, long workitemId) {
		ScriptSession session = context.getScriptSession();
		connectedSession.add(session.getId());
		session.setAttribute("session_key_login_user", quser);
		session.setAttribute("session_key_workitem_id", workitemId);
	}

	private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm");

	/**
	 * Produces a header "------- [yyyy-MM-dd HH:mm] <authorName>" stamped with the server's
	 * current time, then a newline, the value and a closing newline, which is the shape
	 * lastCommentHeader scans for.
	 */
	public static String format(String value, String authorName) {
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(FORMAT_COMMENT_HEADER, dateFormat.format(new Date()), authorName));
		builder.append("\n");
		builder.append(value);
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Example: for "a\n------- [t] <u>\nb\n" the last "\n------- [" is at 1, the next newline ends
	 * the header, and trim drops the leading newline, giving "------- [t] <u>". Returns "" for
	 * blank text, for text with no header, or when the last header has no newline after it.
	 */
	public static String lastCommentHeader(String content) {
		if (StringUtils.isBlank(content)) {
			return "";
		}
		// The leading newline limits matches to headers at the start of a line; a header at
		// position 0 has no newline before it and is handled below.
		int index = content.lastIndexOf("\n" + FORMAT_COMMENT_HEADER_SCAN);
		if (index == -1) {
			if (!content.startsWith(FORMAT_COMMENT_HEADER_SCAN)) {
				return ""; // not started with "------- ["
			}
			index = 0;
		}
		int toIndex = content.indexOf('\n', index + 1);
		if (toIndex == -1) {
			return "";
		}
		return content.substring(index, toIndex).trim();
	}

	private void publish() {
		Browser.withAllSessionsFiltered(new ScriptSessionIdSetFilter(connectedSession), new Runnable() {
			@Override
			public void run() {
				ScriptSessions.addFunctionCall("DiscussionClient.update_panel", new Object[] { dataInstanceId, content.toString() });
			}
		});
	}

	private void sendMaxLengthError() {
		Browser.withSession(WebContextFactory.get().getScriptSession().getId(), new Runnable() {
			@Override
			public void run() {
				ScriptSessions.addFunctionCall("DiscussionClient.error_maxlength");
			}
		});
	}

	/**
	 * Invalidates the HTTP session of the current request, which drops the login user that
	 * DiscussionFacade reads, then pushes the text to the recorded sessions again.
	 */
	public void disconnect() {
		WebContextFactory.get().getSession().invalidate();
		publish();
	}

	public boolean isActive() {
		if (connectedUsers.size() > 0) {
			return true;
		}
		return false;
	}

	protected void debug() {
		log.info(new StringBuilder("--- Discussion id: ")
		.append(dataInstanceId).toString());
		for (String session : connectedSession) {
			log.info(new StringBuilder(" session: ").append(session).toString());
		}
		log.info( content.toString());
	}

	public void setDiscussionDataService(DiscussionDataService discussionDataService) {
		this.discussionDataService = discussionDataService;
	}

}
