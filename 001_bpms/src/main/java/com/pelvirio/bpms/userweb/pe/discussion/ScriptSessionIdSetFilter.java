/*
 * Matches a script session when its id is in the given set, which is held by reference, so later
 * additions to that set also match.
 */
package com.pelvirio.bpms.userweb.pe.discussion;

import java.util.Set;

import org.directwebremoting.ScriptSession;
import org.directwebremoting.ScriptSessionFilter;

public class ScriptSessionIdSetFilter implements ScriptSessionFilter {
	private Set<String> sessionIdSet;

	public ScriptSessionIdSetFilter(Set<String> sessionIdSet) {
		this.sessionIdSet = sessionIdSet;
	}

	@Override
	public boolean match(ScriptSession session) {
		return sessionIdSet.contains(session.getId());
	}
}
