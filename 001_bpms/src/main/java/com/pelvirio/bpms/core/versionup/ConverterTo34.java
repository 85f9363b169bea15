/*
 * Assigns process data definition numbers to HTML_PANEL definitions that do not have one yet.
 * Definitions are grouped by process model. Within each model they are sorted and numbered one
 * after another, starting at the value calculateMinimumPDDNumber returns for that model.
 */
package com.pelvirio.bpms.core.versionup;

import com.google.common.collect.ArrayListMultimap;
import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.service.ProcessModelService;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo34 implements Converter {
	private static final Logger log = LoggerFactory.getLogger(ConverterTo34.class);

	@Autowired
	private ProcessModelService processModelService;

	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;

	/**
	 * コンストラクタ
	 */
	public ConverterTo34() {
	}

	@Override
	@Transactional
	public void execute() {
		// An ArrayListMultimap collects every unnumbered panel of the same model into one list.
		ArrayListMultimap<ProcessModel, ProcessDataDefinition> defMap = ArrayListMultimap.create();
		
		for (ProcessDataDefinition pdd : processDataDefinitionDao.findByDataType(ProcessDataDefinition.DataType.HTML_PANEL)) {
			if (pdd.isNumberAllocated()) {
				// 既に採番されている場合はスルー
				continue;
			}
			
			defMap.put(pdd.getProcessModel(), pdd);
		}
		
		for (ProcessModel pm : defMap.keySet()) {
			// The starting number is computed per model, so numbering in one model does not affect
			// another.
			long number = processModelService.calculateMinimumPDDNumber(pm);
			
			List<ProcessDataDefinition> pddList = defMap.get(pm);
			// The sort uses ProcessDataDefinition's natural ordering, which decides which panel
			// gets which number. For example, with a minimum of 10 and three panels, they receive
			// 10, 11 and 12 in sorted order.
			Collections.sort(pddList);
			for (ProcessDataDefinition pdd : pddList) {
				pdd.setProcessDataDefinitionNumber(number ++);
				processDataDefinitionDao.merge(pdd);
			}
		}
	}
}
