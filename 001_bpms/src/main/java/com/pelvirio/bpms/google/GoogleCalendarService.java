package com.pelvirio.bpms.google;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.extensions.When;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.TimeZone;

import org.springframework.stereotype.Component;

/**
 * Adds events to the primary Google Calendar of the user whose OAuth access token is given. System
 * property qbpms.google.calendar.url (default https://www.google.com) is the Calendar service's base
 * URL.
 */
@Component
public class GoogleCalendarService {
	static final String URL_PROPERTY = "qbpms.google.calendar.url";

	static final String GOOGLE_URL = "https://www.google.com";

	/**
	 * Adds an event titled what at the time when, with link as its description, and returns the
	 * link to the event in Google Calendar.
	 *
	 * @param domain the Google Apps domain, the OAuth consumer key
	 */
	public String addEvent(String domain, String consumerSecret, String token, String tokenSecret, Timestamp when,
			String what, String link) throws OAuthException, IOException, ServiceException {
		CalendarService service = new CalendarService(GoogleRequestFactory.APPLICATION_NAME);
		service.setRequestFactory(new GoogleRequestFactory(URL_PROPERTY, GOOGLE_URL));
		GoogleRequestFactory.setOAuthCredentials(service, domain, consumerSecret, token, tokenSecret);

		CalendarEventEntry event = new CalendarEventEntry();
		event.setTitle(new PlainTextConstruct(what));
		event.setContent(new PlainTextConstruct(link));
		When time = new When();
		DateTime dateTime = new DateTime(when, TimeZone.getDefault());
		time.setStartTime(dateTime);
		time.setEndTime(dateTime);
		event.addTime(time);
		CalendarEventEntry added = service.insert(new URL(GOOGLE_URL + "/calendar/feeds/default/private/full"),
				event);
		return added.getHtmlLink().getHref();
	}
}
