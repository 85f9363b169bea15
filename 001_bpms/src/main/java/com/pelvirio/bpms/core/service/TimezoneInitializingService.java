/*
 * Applies the configured timezone id as the JVM-wide default once Spring has set the bean's
 * properties, and only logs the existing default when the id is null or unknown. main is a
 * standalone helper that prints every available zone with its raw offset.
 */
package com.pelvirio.bpms.core.service;

import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class TimezoneInitializingService implements InitializingBean {
	private static final Logger log = LoggerFactory
			.getLogger(TimezoneInitializingService.class);

	private String timezone;

	public void setTimezone( String timezone) {
		this.timezone = timezone;
	}

	@Override
	public void afterPropertiesSet() {
		if (timezone == null) {
			useDefault();
			return;
		}

		// The id is checked against the available list because TimeZone.getTimeZone returns GMT
		// for an id it does not recognize, which would silently replace the default.
		for ( String id : TimeZone.getAvailableIDs() ) {
			if ( id.equals( timezone ) ) {
				TimeZone tz = TimeZone.getTimeZone( timezone );
				TimeZone.setDefault( tz );
				log.info( new StringBuilder()
				.append("timezone: ").append(tz.getID()).append(":").append(tz.getDisplayName())
				.toString() );

				return;
			}
		}
		log.warn(new StringBuilder()
		.append("timezone not found:").append(timezone)
		.toString());

		useDefault();
	}

	/**
	 * 規定のタイムゾーンを利用します。
	 */
	public void useDefault() {
		// Only logs the current default; nothing is changed.
		TimeZone tz = TimeZone.getDefault();
		log.info(new StringBuilder().append("using default timezone: ")
				.append(tz.getID()).append(":")
				.append(tz.getDisplayName())
				.toString());

	}

	public static final void main(String[] args) {
		for (String id : TimeZone.getAvailableIDs()) {
			TimeZone tz = TimeZone.getTimeZone(id);
			long o = tz.getRawOffset();
			// The raw offset ignores daylight saving; -18000000 ms prints as -05:00 and 19800000
			// ms as +05:30.
			System.out.println(String.format("%30s %s%02d:%02d %s",
					tz.getID(),
					(o >= 0 ? "+" : "-"),
					Math.abs(o) / 3600000,
					Math.abs(o) / 60000 % 60,
					tz.getDisplayName())
					);
		}
	}
}
