/*
 * Gives each unnumbered data definition of every model being edited a negative number, and merges
 * each one it numbers. Numbering counts down from one below the negated largest absolute number
 * already recorded for that model's info.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ConverterTo4 implements Converter {

	private static final Logger log = LoggerFactory
			.getLogger(ConverterTo4.class);

	@Resource
	private ProcessModelDao processModelDao;

	@Resource
	private ProcessDataDefinitionDao processDataDefinitionDao;

	@Override
	public void execute() {

		List<ProcessModel> processModels = processModelDao.findCreating();
		for (ProcessModel processModel : processModels) {
			Long maxAbsNumber = processDataDefinitionDao
					.queryMaxAbsNumberByProcessModelInfo(processModel
							.getProcessModelInfo());
			// A maximum of 5 starts n at -6, so the next definitions get -6, -7 and so on. With no
			// recorded number (null), numbering starts at -1.
			long n = (maxAbsNumber == null) ? -1 : -maxAbsNumber - 1;
			List<ProcessDataDefinition> pdds = processDataDefinitionDao
					.findByProcessModelId(processModel.getId());
			for (ProcessDataDefinition pdd : pdds) {
				// Definitions that already have a number keep it, and they are not merged.
				if (!pdd.isNumberAllocated()) {
					pdd.setProcessDataDefinitionNumber(n--);
					processDataDefinitionDao.merge(pdd);
				}
			}

		}
	}
}
