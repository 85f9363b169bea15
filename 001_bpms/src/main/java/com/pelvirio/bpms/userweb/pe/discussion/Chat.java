package com.pelvirio.bpms.userweb.pe.discussion;

import java.util.Collection;
import java.util.LinkedList;

import org.apache.commons.lang.StringUtils;
import org.directwebremoting.ScriptBuffer;
import org.directwebremoting.ScriptSession;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

public class Chat {
	// is organised so the most recent addMessages are first
	public synchronized void addMessage(String message) {
		// Null or whitespace-only input becomes empty and is not stored, but the current list is
		// still pushed to every session on the page.
		message = StringUtils.stripToEmpty(message);
		if (message.length() > 0) {
			messages.addFirst(message);
			// Keeps at most 10 messages, so the oldest fall off the end.
			while (messages.size() > 10) {
				messages.removeLast();
			}
		}
		ScriptBuffer script = new ScriptBuffer();
		script.appendScript("receiveMessages(").appendData(new LinkedList<String>(messages)).appendScript(");");

		// And now get this script out to the clients
		WebContext wctx = WebContextFactory.get();
		String currentPage = wctx.getCurrentPage();
		Collection<ScriptSession> pageSessions = wctx.getScriptSessionsByPage(currentPage);
		for (ScriptSession otherSession : pageSessions) {
			otherSession.addScript(script);
		}
	}

	// This is the data - A deque of Strings messages
	private LinkedList<String> messages = new LinkedList<String>();
}
