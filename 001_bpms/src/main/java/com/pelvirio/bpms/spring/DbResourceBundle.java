/*
 * Serves localized messages from a properties file stored as a DbFile, falling back to a wrapped
 * bundle. The bytes are parsed once as UTF-8 in the constructor. Lookups check those properties
 * before the inner bundle, and the key set is the union of both, so a database entry overrides an
 * inner entry with the same key.
 */
package com.pelvirio.bpms.spring;

import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.gdata.util.common.base.Objects;
import com.pelvirio.bpms.core.model.DbFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

public class DbResourceBundle extends ResourceBundle {

	private Properties properties;
	private ResourceBundle innerBundle;

	public DbResourceBundle(DbFile dbFile, ResourceBundle innerBundle) throws IOException {
		Objects.nonNull(dbFile);
		Objects.nonNull(dbFile.getData());
		BufferedReader reader = new BufferedReader(//
				new InputStreamReader(new ByteArrayInputStream(dbFile.getData()), "UTF-8"));
		properties = new Properties();
		properties.load(reader);
		reader.close();
		this.innerBundle = innerBundle;
	}

	@Override
	public Enumeration<String> getKeys() {
		Set<String> keys;
		if (innerBundle != null) {
			keys = innerBundle.keySet();
		} else {
			keys = Sets.newHashSet();
		}
		for (Object key : properties.keySet()) {
			keys.add((String) key);
		}
		return Iterators.asEnumeration(keys.iterator());
	}

	@Override
	protected Object handleGetObject(String key) {
		// Returning null lets ResourceBundle fall through to its parent chain and finally throw
		// MissingResourceException, which is why the inner bundle's own exception is caught and
		// turned into null.
		if (properties.containsKey(key)) {
			return properties.get(key);
		}
		try {
			if (innerBundle == null) {
				return null;
			}
			return innerBundle.getObject(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

}
