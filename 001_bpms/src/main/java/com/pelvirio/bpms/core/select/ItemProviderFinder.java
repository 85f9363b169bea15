/*
 * Routes each select-field lookup to the first injected AbstractItemProvider whose detail class
 * accepts the detail. It then calls that provider's findItems overload that matches the arguments,
 * with the detail cast to AbstractSelectDetail.
 */
package com.pelvirio.bpms.core.select;

import com.pelvirio.bpms.core.model.processdata.AbstractSelectDetail;
import com.pelvirio.bpms.core.model.processdata.ProcessDataDefinitionDetail;

import java.util.LinkedHashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the choices of a select field through the provider of its detail class: simple lists,
 * lines of another process data, or a stored file or HTTP source.
 */
@Component
public class ItemProviderFinder {

	@Autowired
	private List<AbstractItemProvider<?>> providers;

	public LinkedHashMap<String, Item> findItems(ProcessDataDefinitionDetail detail, Long processInstanceId) {
		return findProvider(detail).findItems((AbstractSelectDetail) detail, processInstanceId);
	}

	public LinkedHashMap<String, Item> findItems(ProcessDataDefinitionDetail detail, Long processInstanceId, String query) {
		return findProvider(detail).findItems((AbstractSelectDetail) detail, processInstanceId, query);
	}

	public LinkedHashMap<String, Item> findItems(ProcessDataDefinitionDetail detail, Long processInstanceId, String[] values) {
		return findProvider(detail).findItems((AbstractSelectDetail) detail, processInstanceId, values);
	}

	/**
	 * The raw return type lets the three callers pass the cast detail to a provider of any detail
	 * type without a wildcard-capture error.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private AbstractItemProvider findProvider(ProcessDataDefinitionDetail detail) {
		for (AbstractItemProvider<?> provider : providers) {
			// isInstance also matches subclasses, so when detail classes overlap, the order of the
			// injected list decides which provider answers.
			if (provider.getDetailClass().isInstance(detail)) {
				return provider;
			}
		}
		// A detail that no provider accepts fails here before any cast; so does null, because
		// isInstance(null) is false.
		throw new IllegalArgumentException("no item provider for " + detail);
	}
}
