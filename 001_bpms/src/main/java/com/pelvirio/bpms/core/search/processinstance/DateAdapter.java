/*
 * JAXB adapter between Date and text: marshal writes yyyy-MM-dd, while unmarshal also accepts
 * partial dates and fills in the missing parts, e.g. a year-month becomes the first of that month.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.formdata.DataDate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang.time.FastDateFormat;

public class DateAdapter extends XmlAdapter<String, Date> {

	private static final FastDateFormat format = FastDateFormat
			.getInstance("yyyy-MM-dd");

	public DateAdapter() {
	}

	@Override
	public String marshal(Date date) throws Exception {
		return format.format(date);
	}

	@Override
	public Date unmarshal(String v) throws ParseException {
		// Null or empty input yields null rather than an error, and DateCriteria's operators then
		// add no clause.
		if (v == null || v.length() == 0) {
			return null;
		}
		if (DataDate.YMD_PATTERN.matcher(v).matches()) {
			return new SimpleDateFormat("yyyy-MM-dd").parse(v);
		} else if (DataDate.Y_PATTERN.matcher(v).matches()) {
			// 日・月は、なんでもいいから別の組み合わせとする
			return new SimpleDateFormat("yyyy-MM-dd").parse(v + "-" + 1
					+ "-" + 1);
		} else if (DataDate.MD_PATTERN.matcher(v).matches()) {
			// 年は、なんでもいいから固定とする
			return new SimpleDateFormat("yyyy-MM-dd").parse("2000" + "-" + v);
		} else if (DataDate.YM_PATTERN.matcher(v).matches()) {
			// 当月の１日とする
			return new SimpleDateFormat("yyyy-MM-dd").parse(v + "-" + 1);
		} else {
			// Text matching none of the four patterns fails here with error offset 0.
			throw new ParseException(v, 0);
		}
	}

}
