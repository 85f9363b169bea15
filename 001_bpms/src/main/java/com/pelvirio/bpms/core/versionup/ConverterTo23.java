/*
 * Migrates string-type process data definitions so that their length and required checks live in a
 * StringDetail instead of a validation rule. execute loads every STRING definition, rewrites it in
 * place with convertDefinition and merges it, all inside one transaction. convertDefinition is
 * static and uses no injected DAO, so it works on any single definition.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.processdata.StringDetail;
import com.pelvirio.bpms.core.model.processdata.ValidationRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo23 implements Converter {

    private Logger log = LoggerFactory.getLogger(ConverterTo23.class);

    @Autowired
    private ProcessDataDefinitionDao processDataDefinitionDao;

    @Transactional
    @Override
    public void execute() {
        try {
            // A ParseException from any definition is rethrown as an unchecked Error, which ends
            // the loop and rolls back the whole Spring transaction, so no definition is left
            // half-migrated.
            for (ProcessDataDefinition processDataDefinition : processDataDefinitionDao
                    .findByDataType(ProcessDataDefinition.DataType.STRING)) {
                convertDefinition(processDataDefinition);
                // convertDefinition only changes the object in memory, so each definition must be
                // merged afterwards.
                processDataDefinitionDao.merge(processDataDefinition);
            }
        } catch (ParseException e) {
            throw new Error(e);
        }
    }

    /**
     * Returns at once for non-STRING types. A null rule gives an empty StringDetail. Otherwise the
     * rule must be an AndRule whose children are all DataRules, or a ClassCastException is thrown.
     * For example, children EXISTS and STRING_LESSEQUAL 10 give required=true and maxLength=10,
     * with minLength unset.
     */
    public static void convertDefinition(ProcessDataDefinition processDataDefinition) throws ParseException {
        if (processDataDefinition.getDataType() != ProcessDataDefinition.DataType.STRING) {
            return;
        }

        ValidationRule baseRule = processDataDefinition.getValidationRule();
        StringDetail detail = null;
        if (baseRule != null) {
            detail = new StringDetail();
            AndRule rule = (AndRule) baseRule;
            for (FlowConditionRule dataRule : rule.getRules()) {
                DataRule _dataRule = (DataRule) dataRule;
                // Other operators are ignored. continue and break both move on to the next child
                // rule here.
                switch (_dataRule.getOperator()) {
                case EXISTS:
                    detail.setRequired(true);
                    continue;
                case STRING_MOREEQUAL:
                    detail.setMinLength(_dataRule.getValueAsInteger());
                    continue;
                case STRING_LESSEQUAL:
                    detail.setMaxLength(_dataRule.getValueAsInteger());
                    continue;
                default:
                    break;
                }
            }
            processDataDefinition.setDetail(detail);
        } else {
            detail = new StringDetail();
            processDataDefinition.setDetail(detail);
        }

        // The old rule is cleared in both branches, so only the new detail remains.
        processDataDefinition.setValidation(null);
    }

}
