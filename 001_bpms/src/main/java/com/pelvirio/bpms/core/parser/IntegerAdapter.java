/*
 * Converts between XML text and Integer, mapping null to null on write and blank text to null on
 * read.
 */
package com.pelvirio.bpms.core.parser;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang.StringUtils;

public class IntegerAdapter extends XmlAdapter<String, Integer> {

	@Override
	public String marshal(Integer i) throws Exception {
		if(i == null) {
			return null;
		}
		return i.toString();
	}

	@Override
	public Integer unmarshal(String s) throws Exception {
		if(StringUtils.isBlank(s)) {
			return null;
		}
		// Surrounding spaces are trimmed, so " 42 " gives 42; non-numeric text throws
		// NumberFormatException.
		return new Integer(s.trim());
	}
}
