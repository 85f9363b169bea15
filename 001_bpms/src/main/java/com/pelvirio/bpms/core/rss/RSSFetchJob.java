package com.pelvirio.bpms.core.rss;

import com.pelvirio.bpms.core.feed.FeedFetchJob;

/**
 * The news-feed job that the top page reads through UserQbpmContext. FeedFetchJob already fetches
 * the feeds (execute, run by a timer), keeps them by name and language, and serves them for the
 * current locale (getSyndFeeds, getLastPublishedDate); this is that job under the type its users
 * inject, so one bean both fetches and serves.
 */
public class RSSFetchJob extends FeedFetchJob {

}
