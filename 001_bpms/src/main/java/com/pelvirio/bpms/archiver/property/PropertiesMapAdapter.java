/*
 * Converts between a PropertiesMap (a selected profile plus a map from profile name to key/value
 * pairs) and the JAXB-bound SerializableProperties tree. marshal flattens the nested maps into
 * sorted sets of profiles and entries. unmarshal rebuilds nested TreeMaps from those sets, so a
 * round trip yields keys in sorted order.
 */
package com.pelvirio.bpms.archiver.property;

import com.pelvirio.bpms.core.model.PropertiesMap;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class PropertiesMapAdapter extends XmlAdapter<SerializableProperties, PropertiesMap> {
	/**
	 * Null in gives null out. Each set is attached to its parent before it is filled, which works
	 * because the setters store the same reference.
	 */
	@Override
	public SerializableProperties marshal(PropertiesMap propertiesMap) {
		if (propertiesMap == null)
			return null;

		SerializableProperties sp = new SerializableProperties();
		sp.setSelectedProfile(propertiesMap.getProfile());
		
		// TreeSet orders profiles by SerializableProfile's compareTo, and a profile comparing
		// equal to one already added is dropped.
		TreeSet<SerializableProfile> profileList = new TreeSet<SerializableProfile>();
		sp.setProperties(profileList);
		
		for (Map.Entry<String, Map<String, String>> profileEntry : propertiesMap.getProperties()
				.entrySet()) {
			SerializableProfile profile = new SerializableProfile();
			profile.setName(profileEntry.getKey());
			profileList.add(profile);
			
			TreeSet<PropertyEntry> entryList = new TreeSet<PropertyEntry>();
			profile.setEntries(entryList);
			
			for (Map.Entry<String, String> mapEntry : profileEntry.getValue().entrySet()) {
				entryList.add(new PropertyEntry(mapEntry.getKey(), mapEntry.getValue()));
			}
		}
		return sp;
	}

	@Override
	public PropertiesMap unmarshal(SerializableProperties sp) {
		if (sp == null)
			return null;

		PropertiesMap propertiesMap = new PropertiesMap();
		propertiesMap.setProfile(sp.getSelectedProfile());
		
		// A repeated profile name or entry key overwrites the earlier value, since put replaces
		// existing TreeMap keys.
		Map<String, Map<String, String>> profileMap = new TreeMap<String, Map<String, String>>();
		propertiesMap.setProperties(profileMap);

		for (SerializableProfile profile : sp.getProperties()) {
			Map<String, String> entryMap = new TreeMap<String, String>();
			profileMap.put(profile.getName(), entryMap);
			
			for (PropertyEntry entry : profile.getEntries()) {
				entryMap.put(entry.getKey(), entry.getValue());
			}
		}
		return propertiesMap;
	}
}
