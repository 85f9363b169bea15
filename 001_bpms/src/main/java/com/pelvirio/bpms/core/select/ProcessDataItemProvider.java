/*
 * Builds an ordered map of select items from a stored string process-data value, one item per
 * distinct non-blank trimmed line, with the line used as the key and as both Item constructor
 * arguments. With no process instance id the definition's initial value is read; otherwise that
 * instance's string value for the definition is read. Any missing id or record yields an empty
 * map.
 */
package com.pelvirio.bpms.core.select;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.processdata.InstanceString;
import com.pelvirio.bpms.core.model.processdata.ProcessDataSelectDetail;

import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProcessDataItemProvider extends AbstractItemProvider<ProcessDataSelectDetail> {

	@Autowired
	@Qualifier("instanceStringDao")
	private GenericDataInstanceDao<InstanceString> instanceStringDao;
	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;
	@Autowired
	private ProcessInstanceDao processInstanceDao;

	@Override
	public LinkedHashMap<String, Item> findItems(ProcessDataSelectDetail selectDetail, Long processInstanceId) {
		LinkedHashMap<String, Item> lists = new LinkedHashMap<String, Item>();

		String value = findStringValue(selectDetail, processInstanceId);
		// A null from findStringValue also lands here, so callers always get a map, never null.
		if (StringUtils.isBlank(value)) {
			return lists;
		}

		value = com.pelvirio.bpms.util.StringUtils.unifyNewLine(value);

		for(String line: value.split("\n")){
			line = line.trim();
			// Duplicate lines collapse: put replaces the Item but keeps the first position, so
			// lines " a", "", "b", "a" give keys a, b.
			if(StringUtils.isNotBlank(line)){
				lists.put(line, new Item(line, line));
			}
		}
		return lists;
	}

	private String findStringValue(ProcessDataSelectDetail selectDetail, Long processInstanceId) {

		Long definitionId = selectDetail.getDefinitionId();

		if (definitionId == null) {
			return null;
		}
		if (processInstanceId == null) {

			ProcessDataDefinition definition = processDataDefinitionDao.find(definitionId);
			if (definition == null) {
				return null;
			}
			return definition.getInitValue();

		} else {

			ProcessInstance processInstance = processInstanceDao.find(processInstanceId);
			// An unknown instance id returns null rather than falling back to the definition's
			// initial value.
			if (processInstance == null) {
				return null;
			}
			InstanceString instanceString = instanceStringDao.queryByProcessInstanceAndProcessDataDefinitionId(processInstance,
					definitionId);
			if (instanceString == null) {
				return null;
			}
			return instanceString.getValue();
		}
	}

}
