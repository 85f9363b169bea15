package com.pelvirio.bpms.core.select;

import com.pelvirio.bpms.core.model.processdata.AbstractSelectDetail;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.core.GenericTypeResolver;

/**
 * Gives the choices of one kind of select detail, keyed by item value. ItemProviderFinder picks
 * the provider by the detail class named as the type argument.
 */
public abstract class AbstractItemProvider<T extends AbstractSelectDetail> {

	public abstract LinkedHashMap<String, Item> findItems(T selectDetail, Long processInstanceId);

	/**
	 * The items whose display or value contains the query, ignoring case; every item for a blank
	 * query.
	 */
	public LinkedHashMap<String, Item> findItems(T selectDetail, Long processInstanceId, String query) {
		LinkedHashMap<String, Item> items = new LinkedHashMap<String, Item>();
		for (Map.Entry<String, Item> entry : findItems(selectDetail, processInstanceId).entrySet()) {
			if (StringUtils.isBlank(query) || StringUtils.containsIgnoreCase(entry.getValue().getDisplay(), query)
					|| StringUtils.containsIgnoreCase(entry.getKey(), query)) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
		return items;
	}

	/**
	 * The items whose value is one of the given values, in item order.
	 */
	public LinkedHashMap<String, Item> findItems(T selectDetail, Long processInstanceId, String[] values) {
		LinkedHashMap<String, Item> items = new LinkedHashMap<String, Item>();
		for (Map.Entry<String, Item> entry : findItems(selectDetail, processInstanceId).entrySet()) {
			if (ArrayUtils.contains(values, entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
		return items;
	}

	Class<?> getDetailClass() {
		return GenericTypeResolver.resolveTypeArgument(getClass(), AbstractItemProvider.class);
	}
}
