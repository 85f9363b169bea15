/*
 * Replaces the validation rule of DATE, DATETIME and QUSER process data definitions with a
 * BasicDetail. execute loads each of the three types in turn, passes every definition through
 * convertDefinition and merges it back, all in one transaction. convertDefinition is public and
 * static, so it can also be applied to a single definition on its own.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.processdata.BasicDetail;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo29 implements Converter {
	private Logger log = LoggerFactory.getLogger(ConverterTo29.class);

	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;

	public ConverterTo29() {
	}

	@Override
	@Transactional
	public void execute() {
		try {
			for (ProcessDataDefinition pdd : processDataDefinitionDao.findByDataType(ProcessDataDefinition.DataType.DATE)) {
				convertDefinition(pdd);
				processDataDefinitionDao.merge(pdd);
			}
			for (ProcessDataDefinition pdd : processDataDefinitionDao.findByDataType(ProcessDataDefinition.DataType.DATETIME)) {
				convertDefinition(pdd);
				processDataDefinitionDao.merge(pdd);
			}
			for (ProcessDataDefinition pdd : processDataDefinitionDao.findByDataType(ProcessDataDefinition.DataType.QUSER)) {
				convertDefinition(pdd);
				processDataDefinitionDao.merge(pdd);
			}
		} catch (ParseException e) {
			// A ParseException raised while reading a validation rule is rethrown as an unchecked
			// Error, so it stops the whole run rather than skipping one definition.
			throw new Error(e);
		}
	}

	public static void convertDefinition(ProcessDataDefinition definition) throws ParseException {
		// Any other data type is returned untouched, so calling this on an unrelated definition
		// does nothing.
		if (definition.getDataType() != ProcessDataDefinition.DataType.DATE
				&& definition.getDataType() != ProcessDataDefinition.DataType.DATETIME
				&& definition.getDataType() != ProcessDataDefinition.DataType.QUSER) {
			return;
		}

		// The stored rule is cast to an AndRule of DataRules. Only an EXISTS operator carries
		// over, as required=true, and every other operator is dropped. For example, an AndRule
		// holding EXISTS and a comparison yields a detail with only required set.
		AndRule rule = (AndRule) definition.getValidationRule();
		BasicDetail detail = new BasicDetail();

		if (rule != null) {
			for (FlowConditionRule r : rule.getRules()) {
				DataRule dr = (DataRule) r;

				switch (dr.getOperator()) {
				case EXISTS:
					detail.setRequired(true);
					break;
				default:
					break;
				}
			}
		}

		// The new detail replaces the old rule, which is cleared by setting validation to null.
		definition.setDetail(detail);
		definition.setValidation(null);
	}
}
