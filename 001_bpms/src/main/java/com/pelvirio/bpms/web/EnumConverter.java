/*
 * Converts values to enum constants as the parent does, but yields null when the parent rejects
 * the value.
 */
package com.pelvirio.bpms.web;

import com.opensymphony.xwork2.conversion.impl.DefaultTypeConverter;

public class EnumConverter extends DefaultTypeConverter {

	@Override
	public Enum<?> enumValue(Class toClass, Object o) {
		try {
			return super.enumValue(toClass, o);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
