/*
 * Holds a fixed, shared list of the configuration keys the admin tool expects, each with a flag
 * saying whether it may be left empty and an optional default value. The list is filled once, when
 * the class is first loaded, and the static field exposes it directly to callers.
 */
package com.pelvirio.bpms.admin.app;

import java.util.ArrayList;
import java.util.List;

public class Configuration {
	public static List<Entry> propertyList = new ArrayList<Entry>();
	
	/**
	 * One expected key. A null default means the key has no fallback value, and the nullable flag
	 * records whether that absence is acceptable.
	 */
	public static class Entry {
		private String key;
		private boolean nullable = false;
		private String defaultValue; // null = no default value (see nullable parameter)
		
		public Entry(String key, boolean nullable, String defaultValue) {
			this.key = key;
			this.nullable = nullable;
			this.defaultValue = defaultValue;
		}

		public String getKey() {
			return key;
		}
		
		public boolean isNullable() {
			return nullable;
		}
		
		public String getDefaultValue() {
			return defaultValue;
		}
	}
	
	static {
		// Home paths have no default; ports fall back to fixed numbers; SMTP settings may be
		// absent.
		propertyList.add(new Entry("qbpms.home", false, null));
		propertyList.add(new Entry("qbpms.tomcat.home", false, null));
		propertyList.add(new Entry("qbpms.http.port", false, "18080"));
		propertyList.add(new Entry("qbpms.rmi.port", false, "18005"));
		propertyList.add(new Entry("qbpms.ajp.port", false, "18009"));
		propertyList.add(new Entry("qbpms.db.port", false, "19092"));
		propertyList.add(new Entry("qbpms.smtp.host", true, null));
		propertyList.add(new Entry("qbpms.smtp.fromaddress", true, null));
	}
}
