/*
 * Builds link attachments for the feed and stores them against a message and optionally a comment.
 * A link comes either from text holding a URL line and an optional title, or from a URL whose page
 * title is fetched over HTTP with htmlparser. setup installs, at startup, the static connection
 * manager on Page that fetchTitle reaches through Parser.getConnectionManager. LinkedPage records
 * the charset the parser switches to, so a parse broken by an encoding change can be retried once
 * with that charset. Deletion by message or comment loads the links through the DAO and removes
 * them one by one.
 */
package com.pelvirio.bpms.core.service.feed;

import com.pelvirio.bpms.core.dao.feed.FeedLinkDao;
import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.FeedLink;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.util.UrlValidator;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.TagNameFilter;
import org.htmlparser.http.ConnectionManager;
import org.htmlparser.http.ConnectionMonitor;
import org.htmlparser.lexer.Lexer;
import org.htmlparser.lexer.Page;
import org.htmlparser.util.EncodingChangeException;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FeedLinkService {
	private static final Logger log = LoggerFactory.getLogger(FeedLinkService.class);
	@Autowired
	private FeedLinkDao feedLinkDao;

	public FeedLink parse(String text) {
		FeedLink feedLink = new FeedLink();
		// The split limit of 2 keeps any further newlines inside the title: a three-line text
		// gives the first line as URL and the other two, still joined by a newline, as title.
		String[] t = text.split("\n", 2);
		feedLink.setUrl(t[0]);
		if(t.length >= 2) {
			feedLink.setTitle(t[1]);
		}
		return feedLink;
	}

	@Transactional
	public FeedLink persist(FeedLink feedLink, Message message) {
		return this.persist(feedLink, message, null);
	}
	
	@Transactional
	public FeedLink persist(FeedLink feedLink, Message message, Comment comment) {
		// A null comment leaves only the message id set on the link.
		feedLink.setMessageId(message.getId());
		if(null != comment) {
			feedLink.setCommentId(comment.getId());
		}
		feedLinkDao.persist(feedLink);
		return feedLink;
	}

	public int deleteByMessageId(Long messageId) {
		return this.deleteLinks(feedLinkDao.findByMessage(messageId));
	}

	public int deleteByCommentId(Long commentId) {
		return this.deleteLinks(feedLinkDao.findByComment(commentId));
	}

	@Transactional
	public int deleteLinks(List<FeedLink> feedLinks) {
		if(null == feedLinks) {
			return 0;
		}
		// The result counts removals; a null list gives 0.
		int count = 0;
		for(FeedLink feedLink : feedLinks) {
			feedLinkDao.remove(feedLink);
			count++;
		}
		return count;
	}

	public FeedLink createLink(String url) throws MalformedURLException {
		// The URL is validated before any network access; an invalid one is rejected with
		// MalformedURLException.
		if(!UrlValidator.validate(url)) {
			throw new MalformedURLException(url);
		}
		FeedLink feedLink = new FeedLink();
		if(url != null) {
			feedLink.setUrl(url.trim());
		}
		// A title that cannot be fetched leaves the title unset, and the link is still returned.
		try {
			feedLink.setTitle(fetchTitle(feedLink.getUrl()));
		} catch (Exception e) {
			log.info("cannot access page: " + url, e);
		}
		return feedLink;
	}

	private String fetchTitle(String url) {
		LinkedPage page = null;
		NodeFilter filter = new TagNameFilter("TITLE");
		Parser parser = null;
		try {
			parser = new Parser();
			page = new LinkedPage(Parser.getConnectionManager().openConnection(url));
			parser.setLexer(new Lexer(page));
			// Only TITLE tags pass the filter, and the text of the first one becomes the title.
			NodeList titles = parser.parse(filter);
			return titles.elementAt(0).toPlainTextString();
		} catch (EncodingChangeException e) {
			try {
				if(page != null) {
					if(!"ISO-8859-1".equals(page.getParsedCharset())) {
						String charset = page.getParsedCharset();
						// The first connection is closed before the page variable is replaced,
						// since the finally blocks can close only the newest page.
						this.closePageQuietly(page);
						page = new LinkedPage(Parser.getConnectionManager().openConnection(url));
						parser.setLexer(new Lexer(page));
						parser.setEncoding(charset);
						NodeList titles = parser.parse(filter);
						return titles.elementAt(0).toPlainTextString();
					}
				}
				log.warn("cannot get title url: " + url, e);
			} catch (Exception ex) {
				log.warn("cannot get title url (retry): " + url, e);
			} finally {
				this.closePageQuietly(page);
			}
			return null;
		} catch (Exception e) {
			// Any other failure (timeout, network error, no title) gives a null title instead of
			// an exception.
			log.warn("cannot get title url: " + url, e);
			return null;
		} finally {
			this.closePageQuietly(page);
		}
	}
	
	private void closePageQuietly(Page page) {
		try {
			if(page != null ) {
				page.close();
			}
		} catch (IOException ignore) {
		}
	}
	
	@PostConstruct
	@SuppressWarnings("unchecked")
	public void setup() {
		// Connections time out after 3000 ms for connect and 5000 ms for read, so a slow site
		// cannot hold createLink for long.
		ConnectionMonitor monitor = new ConnectionMonitor() {
                public void preConnect(HttpURLConnection connection) throws ParserException {
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(5000);
                }
                public void postConnect(HttpURLConnection connection) throws ParserException {
                }
            };
        ConnectionManager connectionManager = new ConnectionManager();
        connectionManager.setRedirectionProcessingEnabled(true);
        connectionManager.setCookieProcessingEnabled(false);
        connectionManager.setMonitor(monitor);
        Hashtable requestProperties = new Hashtable();
        requestProperties.put("User-Agent", "Mozilla/5.0 PelvirioBPMSuite/8.0");
        connectionManager.setRequestProperties(requestProperties);
        // Page.setConnectionManager is static, so these settings apply to every Page opened in the
        // process.
        Page.setConnectionManager(connectionManager);
	}
	
	/**
	 * Page subclass that also reads the charset from the content type with its own pattern and
	 * remembers the last encoding set on it.
	 */
	private static class LinkedPage extends Page {
		
		/**
		 * Captures the token after "charset=" with an optional leading quote, stopping at
		 * separators, blanks or control characters, in any letter case; e.g. text/html;
		 * charset="Shift_JIS" yields Shift_JIS.
		 */
		private final static Pattern charsetPattern = Pattern.compile(".*charset=\"?([^()<>@,;:\\\"/\\[\\]\\?=\\p{Blank}\\p{Cntrl}]+).*", Pattern.CASE_INSENSITIVE);
		private String parsedCharset;
		
		public LinkedPage(URLConnection connection) throws ParserException {
			super(connection);
		}
		
		@Override
		public String getCharset(String contentType) {
			String charset = super.getCharset(contentType);
			// A charset other than ISO-8859-1 from the library is kept; ISO-8859-1 falls back to
			// the pattern, whose match is mapped by findCharset, again with ISO-8859-1 as the
			// default.
			if(!"ISO-8859-1".equals(charset)) {
				return charset;
			}
			Matcher matcher = charsetPattern.matcher(contentType);
			if(matcher.matches()) {
				charset = Page.findCharset(matcher.group(1), "ISO-8859-1");
			}
			return charset;
		}
		
		@Override
		public void setEncoding(String encoding) throws ParserException {
			// Recorded before delegating so fetchTitle can read the charset the parser switched to
			// after an EncodingChangeException.
			this.parsedCharset = encoding;
			super.setEncoding(encoding);
		}

		public String getParsedCharset() {
			return parsedCharset;
		}
	}
}
