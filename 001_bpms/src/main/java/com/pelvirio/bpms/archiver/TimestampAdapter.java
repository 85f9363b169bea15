/*
 * Lets JAXB write a Timestamp as its epoch milliseconds in decimal text and read that text back.
 */
package com.pelvirio.bpms.archiver;

import java.sql.Timestamp;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class TimestampAdapter extends XmlAdapter<String, Timestamp> {

	@Override
	public String marshal(Timestamp v) throws Exception {
		return String.valueOf(v.getTime());
	}

	@Override
	public Timestamp unmarshal(String v) throws Exception {
		// Text that is not a number throws NumberFormatException. The text "1000" gives one second
		// past the epoch.
		return new Timestamp(Long.valueOf(v));
	}
}
