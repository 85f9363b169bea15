/*
 * Downloads each stored feed, parses it with Rome and keeps the latest copy in memory by feed name
 * and language. execute runs one pass over all Feed rows. getSyndFeeds and getLastPublishedDate
 * read only that map, so they return nothing until a fetch has succeeded.
 */
package com.pelvirio.bpms.core.feed;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.service.LocaleInitializingService;
import com.pelvirio.bpms.core.service.SystemStatisticsService;
import com.pelvirio.bpms.jpa.GenericJpaDao;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.FeedException;
import com.sun.syndication.io.SyndFeedInput;
import com.sun.syndication.io.XmlReader;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FeedFetchJob {

	private static final int TIMEOUT = 10000; // ms
	private static final Log log = LogFactory.getLog(FeedFetchJob.class);
	
	@Resource
	private GenericJpaDao<Feed, Long> feedDao;
	@Resource
	private LocaleInitializingService localeInitializingService;
	@Resource
	private SystemStatisticsService systemStatisticsService;
	/**
	 * Outer key is the feed name; inner key is the feed's language or DEFAULT_KEY.
	 */
	private Map<String, Map<String, SyndFeed>> feedMap = new ConcurrentHashMap<String, Map<String,SyndFeed>>();
	private static final String DEFAULT_KEY = "default";
	
	public void execute() {
		List<Feed> feedList = feedDao.findAll();
		for (Feed feed : feedList) {
			try {
				fetchFeed(feed);
			} catch (Throwable e) {
				if(log.isWarnEnabled()) {
					log.warn(e.getMessage(), e);
				}
			}
		}
	}
	
	/**
	 * Synchronized so the get-then-put on feedMap cannot create two inner maps for one name.
	 */
	private synchronized void fetchFeed(Feed feed) throws IllegalArgumentException, FeedException, IOException {
		HttpURL url = new HttpURL(feed.getUrl());
		// The statistics code is appended to the query. A URL with query a=1 ends up with a=1
		// followed by an ampersand and the code; a URL without a query gets the code alone.
		String query = systemStatisticsService.getCode();
		if(!StringUtils.isEmpty(url.getQuery())) {
			query = new StringBuilder(url.getQuery())
				.append("&")
				.append(query)
				.toString();
		}
		url.setQuery(query);
		
		if(log.isInfoEnabled()) {
			log.info(new StringBuilder("fetch feed : ")
				.append(url.toString())
				.toString());
		}
		
		// fetch and parse the feed with connect/read timeouts
		SyndFeedInput input = new SyndFeedInput();
		URLConnection conn = new URL(url.toString()).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		SyndFeed syndFeed;
		XmlReader reader = new XmlReader(conn);
		try {
			syndFeed = input.build(reader);
		} finally {
			// Closing in finally releases the connection stream even when parsing throws.
			reader.close();
		}
		
		// store by feed name and language
		if(feedMap.get(feed.getName())==null) {
			feedMap.put(feed.getName(), new ConcurrentHashMap<String, SyndFeed>());
		}
		
		String language = feed.getLanguage();
		if(language==null) {
			language = DEFAULT_KEY;
		}
		
		feedMap.get(feed.getName()).put(language, syndFeed);
	}
	
	/**
	 * For each name, picks the copy whose key equals the locale's language, else the DEFAULT_KEY
	 * copy, else none. Example: news stored under ja and default, with locale en, returns the
	 * default copy; a null locale returns only default copies.
	 */
	public List<SyndFeed> getSyndFeeds() {
		Locale locale = QbpmConfiguration.getLocale();
		
		List<SyndFeed> feedList = new ArrayList<SyndFeed>();
		for(String name : feedMap.keySet()) {
			boolean found = false;
			if(locale!=null) {
				for(String language : feedMap.get(name).keySet()) {
					if(locale.getLanguage().equals(language)) {
						feedList.add(feedMap.get(name).get(language));
						found = true;
						break;
					}
				}
			}
			// fall back to the default-language feed
			if(!found && feedMap.get(name).containsKey(DEFAULT_KEY)) {
				feedList.add(feedMap.get(name).get(DEFAULT_KEY));
			}
		}
		return feedList;
	}
	
	/**
	 * Returns the newest non-null published date among the chosen feeds, or null when none has a
	 * date.
	 */
	public Date getLastPublishedDate() {
		Date d = null;
		for(SyndFeed s : getSyndFeeds()) {
			Date date = s.getPublishedDate();
			if(d==null) {
				d = date;
			} else if(date!=null && date.after(d)) {
				d = date;
			}
		}
		return d;
	}
}
