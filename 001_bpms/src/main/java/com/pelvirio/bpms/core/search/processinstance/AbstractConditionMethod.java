/*
 * Base for condition operators that append a JPQL clause for one criterion; the default createJpql
 * adds nothing, so subclasses override it.
 */
package com.pelvirio.bpms.core.search.processinstance;

import com.pelvirio.bpms.core.model.ProcessModelInfo;

import java.util.Map;

public abstract class AbstractConditionMethod<T> {

	public AbstractConditionMethod() {
	}

	public void createJpql(StringBuilder jpql,
			Map<String, Object> queryParams, Long processDataDefinitionNumber,
			String numberParamName, T value, String valueParamName,
			ProcessModelInfo processModelInfo) {
	}
}
