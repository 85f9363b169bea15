package com.pelvirio.bpms.core.parser;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * {@link javax.xml.bind.annotation.adapters.XmlAdapter} for {@link Enum}
 * @param <T> enum type
 */
public abstract class EnumAdapter<T extends Enum<T>> extends XmlAdapter<String, T> {

	@Override
	public String marshal(T v) throws Exception {
		// Stored as the ordinal, so reordering or inserting enum constants changes what saved XML
		// means.
		return String.valueOf(Integer.toString(v.ordinal()));
	}

	@Override
	public T unmarshal(String v) throws Exception {
		// Non-numeric text or an ordinal outside getValues() throws instead of returning null.
		return getValues()[Integer.valueOf(v)];
	}

	/**
	 * get all values which is defined in enum class
	 * @return all values which is defined in enum class
	 */
	public abstract T[] getValues();
}
