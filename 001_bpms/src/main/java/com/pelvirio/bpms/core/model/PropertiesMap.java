package com.pelvirio.bpms.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of a process model: named profiles, each a map of keys to values, and the name of
 * the profile in use. Stored as XML through PropertiesMapAdapter.
 */
public class PropertiesMap {

	private String profile;

	private Map<String, Map<String, String>> properties = new HashMap<String, Map<String, String>>();

	public String getProfile() {
		return profile;
	}

	public void setProfile(String profile) {
		this.profile = profile;
	}

	public Map<String, Map<String, String>> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, Map<String, String>> properties) {
		this.properties = properties;
	}

	/**
	 * The entries of the selected profile; an empty map when no profile is selected or the
	 * selected one does not exist, since event handlers apply the result as placeholders.
	 */
	public Map<String, String> getSelected() {
		Map<String, String> selected = (profile == null) ? null : properties.get(profile);
		return (selected == null) ? new HashMap<String, String>() : selected;
	}

}
