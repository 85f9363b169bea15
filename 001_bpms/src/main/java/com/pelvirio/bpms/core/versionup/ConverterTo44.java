/*
 * For each model being edited, numbers its unnumbered data definitions in sequence and clears
 * their deletion flag. It then stores the next free number on the model. Definitions and model are
 * merged within one transaction.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.service.ProcessModelService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo44 implements Converter {

	private static final Logger log = LoggerFactory.getLogger(ConverterTo44.class);

	@Autowired
	private ProcessModelService processModelService;

	@Autowired
	private ProcessModelDao processModelDao;

	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;

	@Override
	@Transactional
	public void execute() {
		for (ProcessModel processModel : processModelDao.findCreating()) {
			convert(processModel);
		}
	}

	private void convert(ProcessModel processModel) {

		// update pdd number
		long pddNumber = processModelService
				.calculateMinimumPDDNumber(processModel);
		for (ProcessDataDefinition pdd : processModel
				.getProcessDataDefinitions()) {
			if (!pdd.isNumberAllocated()) {
				pdd.setProcessDataDefinitionNumber(pddNumber++);
			}
			// willDelete is reset to FALSE on every definition, numbered or not, so every
			// definition is merged.
			pdd.setWillDelete(Boolean.FALSE);
			processDataDefinitionDao.merge(pdd);
		}

		// update pddNumberSequence
		processModel.setPddNumberSequence(pddNumber);
		processModelDao.merge(processModel);
	}

}
