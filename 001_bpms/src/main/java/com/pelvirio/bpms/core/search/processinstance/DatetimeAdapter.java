/*
 * JAXB adapter for minute-precision datetimes: unmarshal parses text like "2020-03-10 14:05" and
 * throws ParseException on other text, while marshal delegates to InstanceDatetime.FORMAT.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.processdata.InstanceDatetime;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class DatetimeAdapter extends XmlAdapter<String, Date> {

	public DatetimeAdapter() {
	}

	@Override
	public String marshal(Date date) throws Exception {
		return InstanceDatetime.FORMAT.format(date);
	}

	@Override
	public Date unmarshal(String v) throws ParseException {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(v);
	}
}
