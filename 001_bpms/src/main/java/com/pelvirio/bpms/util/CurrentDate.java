package com.pelvirio.bpms.util;

/**
 * Today, as the date of the current time in the JVM's default time zone.
 */
public class CurrentDate extends AddableDate {

	public CurrentDate() {
		// Fixed at construction; the value does not advance afterwards.
		super(System.currentTimeMillis());
	}
}
