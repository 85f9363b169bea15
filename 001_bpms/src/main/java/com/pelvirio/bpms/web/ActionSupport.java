/*
 * Base for UI actions that carries one-shot messages and warnings across requests in the HTTP
 * session and exposes feature flags for views. The add methods store text in a session-held
 * multimap keyed by a caller label. The first get on an action removes that multimap from the
 * session and keeps it on the action, so each entry is shown once. The flag methods read system
 * metadata, the configured edition and the user's context to decide which feed, Google and Yammer
 * features a view may offer.
 */
package com.pelvirio.bpms.web;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.inject.internal.Lists;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.UserQbpmContext;
import com.pelvirio.bpms.core.service.MetadataService;
import com.pelvirio.bpms.yammer.YammerService;
import com.sun.syndication.feed.synd.SyndFeed;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.SessionAware;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * UI Layer用。以下の拡張
 * <ol>
 * <li>メッセージやエラーなどの共通処理</li>
 * <li>SessionAware</li>
 * </ol>
 */
@SuppressWarnings({"serial", "unchecked"})
public class ActionSupport extends ApiActionSupport implements SessionAware {

	@Autowired
	private UserQbpmContext userQbpmContext;

	@Autowired
	private MetadataService metadataService;
	
	@Autowired
	private QbpmConfiguration qbpmConfiguration;

	@Autowired
	private YammerService yammerService;

	private Map<String, Object> session;

	// Both session keys are prefixed with the canonical class name to keep them apart from other
	// session attributes.
	private static final String MESSAGES_KEY = ActionSupport.class.getCanonicalName() + ".MESSAGES_KEY";

	private static final String WARNINGS_KEY = ActionSupport.class.getCanonicalName() + ".WARNINGS_KEY";

	public void setSession(Map<String, Object> session) {
		this.session = session;
	}

	public Map<String, Object> getSession() {
		return session;
	}

	// An empty key files the message under the default label; getMessages() with no key or a blank
	// key returns it together with all other messages.
	public void addMessage(String message) {
		addMessage("", message);
	}

	// Creates the session multimap on the first add; later adds append, keeping duplicates and
	// insertion order per key.
	public void addMessage(String key, String message) {
		ListMultimap<String, String> messages = (ListMultimap<String, String>) session.get(MESSAGES_KEY);
		if (messages == null) {
			messages = ArrayListMultimap.create();
			session.put(MESSAGES_KEY, messages);
		}
		messages.put(key, message);
	}

	// Per-action cache: once filled from the session it is not reread, so messages added after the
	// first get stay in the session for a later action to read.
	private ListMultimap<String, String> messages = null;

	// Returns null, not an empty list, when nothing was stored; otherwise a copy of all values
	// grouped by key.
	public List<String> getMessages() {
		if (messages == null) {
			messages = (ListMultimap<String, String>) session.get(MESSAGES_KEY);
			session.remove(MESSAGES_KEY);
		}
		if (messages == null) {
			return null;
		} else {
			return Lists.newArrayList(messages.values());
		}
	}

	// A blank key falls back to every message, so after add("a","x") and add("y"),
	// getMessages("a") gives [x] but getMessages("") gives [x, y]; an unknown key yields an empty
	// list from the multimap.
	public List<String> getMessages(String key) {
		if (StringUtils.isBlank(key)) {
			return getMessages();
		}
		if (messages == null) {
			messages = (ListMultimap<String, String>) session.get(MESSAGES_KEY);
			session.remove(MESSAGES_KEY);
		}
		if (messages == null) {
			return null;
		} else {
			return messages.get(key);
		}
	}

	public void addWarning(String message) {
		addWarning("", message);
	}

	public void addWarning(String key, String message) {
		ListMultimap<String, String> warnings = getWarningsFromSession();
		if (warnings == null) {
			warnings = ArrayListMultimap.create();
			session.put(WARNINGS_KEY, warnings);
		}
		warnings.put(key, message);
	}

	private ListMultimap<String, String> getWarningsFromSession() {
		return (ListMultimap<String, String>) session.get(WARNINGS_KEY);
	}

	// Same read-once cache as for messages, kept separately so reading warnings leaves pending
	// messages in the session.
	private ListMultimap<String, String> warnings = null;

	public List<String> getWarnings() {
		if (warnings == null) {
			warnings = getWarningsFromSession();
			session.remove(WARNINGS_KEY);
		}
		if (warnings == null) {
			return null;
		} else {
			return Lists.newArrayList(warnings.values());
		}
	}

	// Mirrors getMessages(String): a blank key means all warnings, and the result for a key is the
	// multimap's live list rather than a copy.
	public List<String> getWarnings(String key) {
		if (StringUtils.isBlank(key)) {
			return getWarnings();
		}
		if (warnings == null) {
			warnings = getWarningsFromSession();
			session.remove(WARNINGS_KEY);
		}
		if (warnings == null) {
			return null;
		} else {
			return warnings.get(key);
		}
	}

	public List<SyndFeed> getSyndFeeds() {
		return userQbpmContext.getSyndFeeds();
	}

	// True when the last publish date lies within five days: 1000*60*60*24*5 = 432,000,000 ms, so
	// a feed published three days ago (259,200,000 ms) counts, and no recorded date counts as not
	// recent.
	public boolean isFeedPublishedRecently() {
		if (userQbpmContext.getSyndFeedLastPublishedDate() == null) {
			return false;
		}
		if ((System.currentTimeMillis() - userQbpmContext.getSyndFeedLastPublishedDate().getTime()) < (1000L * 60 * 60
				* 24 * 5)) {
			return true;
		}
		return false;
	}

	public boolean isNotBlankGoogleAppsDomain() {
		String domain = metadataService.getSystemMetadataString("google_apps_domain");
		return (StringUtils.isNotBlank(domain)) ? true : false;
	}

	// Unlike isNotBlankGoogleAppsDomain, this also requires the OAuth consumer secret and an
	// integration edition.
	public boolean isEnableGoogleFunctions() {
		String domain = metadataService.getSystemMetadataString("google_apps_domain");
		String secret = metadataService.getSystemMetadataString("google_apps_oauth_consumer_secret");
		
		// Both the domain and the consumer secret must be non-blank, in an edition whose admin
		// screens set them.
		return (isIntegrationEdition() && StringUtils.isNotBlank(domain) && StringUtils.isNotBlank(secret)) ? true
				: false;
	}

	/**
	 * Yammer's consumer key and secret are set, in an edition whose admin screen sets them.
	 */
	public boolean isEnableYammer() {
		return isIntegrationEdition() && yammerService.hasOAuthConsumer();
	}

	/**
	 * The user's Yammer account is connected: postMessage can post as the user.
	 */
	public boolean isYammerConnected() {
		// Short-circuits, so the current user's access token is only looked up when Yammer is
		// enabled at all.
		return isEnableYammer() && yammerService.hasAccessToken(getQuser());
	}

	// Integration features are offered only in the SaaS and Customized editions.
	private boolean isIntegrationEdition() {
		return qbpmConfiguration.getEdition() == QbpmConfiguration.Edition.SaaS
				|| qbpmConfiguration.getEdition() == QbpmConfiguration.Edition.Customized;
	}
	
}
