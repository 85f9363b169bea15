/*
 * Loads every decimal data definition and re-stores the detail of those with a non-blank
 * operation. It sets the operation back on the detail, puts the detail back on the definition and
 * merges it, logging the id and operation. Each definition is handled inside its own try block, so
 * one failure does not stop the others.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.processdata.DecimalDetail;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 演算設定のある小数のデータ定義の詳細を設定し直して保存する
 * 
 */
@Component
@Scope("prototype")
public class ConverterTo51 implements Converter {

	private static final Logger log = LoggerFactory
			.getLogger(ConverterTo51.class);

	@Autowired
	private ProcessDataDefinitionDao processDataDefinitionDao;

	@Override
	@Transactional
	public void execute() {

		List<ProcessDataDefinition> pdds = processDataDefinitionDao
				.findByDataType(ProcessDataDefinition.DataType.DECIMAL);
		for (ProcessDataDefinition pdd : pdds) {
			try {
				// Definitions with no detail XML are skipped before getDetail is called.
				if (pdd.getDetailXml() == null) {
					continue;
				}
				if (!(pdd.getDetail() instanceof DecimalDetail)) {
					continue;
				}
				DecimalDetail detail = (DecimalDetail) pdd.getDetail();
				// A null, empty or whitespace-only operation means there is nothing to re-store,
				// so the definition is not merged.
				if (StringUtils.isBlank(detail.getOperation())) {
					continue;
				}

				String operation = detail.getOperation();
				// The same operation value is written back. Together with setDetail below, this
				// re-stores the detail through the definition's setter before the merge.
				detail.setOperation(operation);

				log.info(new StringBuilder().append("converted pdd.id:")
						.append(pdd.getId()).append(" operation:")
						.append(operation).toString());
				pdd.setDetail(detail);
				processDataDefinitionDao.merge(pdd);
			} catch (Exception e) {
				// Any exception for one definition is logged as a warning with its id, and the
				// loop moves on to the next definition.
				log.warn(new StringBuilder().append("an error occured. skipping. pdd.id:").append(pdd.getId()).toString(), e);
			}
		}
	}
}
