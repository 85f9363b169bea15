package com.pelvirio.bpms.util;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * A map from each key to the set of values put under it. Without comparators, keys and values
 * keep the order they were first put in; with them, both are sorted.
 */
public class MultiValueMap<K, V> {

	private final Map<K, Set<V>> map;

	private final Comparator<? super V> valueComparator;

	public MultiValueMap() {
		this.map = new LinkedHashMap<K, Set<V>>();
		this.valueComparator = null;
	}

	public MultiValueMap(Comparator<? super K> keyComparator, Comparator<? super V> valueComparator) {
		this.map = new TreeMap<K, Set<V>>(keyComparator);
		this.valueComparator = valueComparator;
	}

	/**
	 * Adds the value to the key's set; a value already there is not added twice.
	 */
	public void put(K key, V value) {
		Set<V> values = map.get(key);
		if (values == null) {
			values = (valueComparator == null) ? new LinkedHashSet<V>() : new TreeSet<V>(valueComparator);
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * The key's values, or null for a key never put.
	 */
	public Set<V> get(K key) {
		return map.get(key);
	}

	/**
	 * A view: removing a key through it, or its iterator, removes the key and its values.
	 */
	public Set<K> keySet() {
		return map.keySet();
	}

	public Collection<Set<V>> values() {
		return map.values();
	}

	/**
	 * The number of keys.
	 */
	public int size() {
		return map.size();
	}
}
