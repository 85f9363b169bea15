/*
 * Turns multiple-select data into the generic select type in one transaction. Each
 * InstanceMultipleSelect is copied into a new InstanceSelect whose value maps every chosen item by
 * id string, and the old row is removed. The definitions these instances reference are converted
 * once through the pddMap cache, merged, and stripped of their SelectItem rows. Any remaining
 * MULTIPLE_SELECT definitions found by type are handled the same way. Last, convertCriteria
 * rewrites saved report criteria, because a multiple-select condition holds a bitmask that the
 * select condition does not use.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceReportDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.processdata.InstanceMultipleSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceSelect;
import com.pelvirio.bpms.core.model.processdata.SimpleSelectDetail;
import com.pelvirio.bpms.core.search.processinstance.AbstractDataCriteria;
import com.pelvirio.bpms.core.search.processinstance.MultipleSelectCriteria;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteriaParser;
import com.pelvirio.bpms.core.search.processinstance.SelectCriteria;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.io.IOError;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * 複数選択肢データ定義を選択肢データ定義に変換する。
 * また、複数選択肢データインスタンスを選択肢データインスタンスに変換する。
 * 
 */
@Component
@Scope("prototype")
public class ConverterTo26 implements Converter {

    private final static Logger log = LoggerFactory.getLogger(ConverterTo26.class);

    @Autowired
    private ProcessDataDefinitionDao processDataDefinitionDao;

    @Autowired
    @Qualifier("instanceMultipleSelectDao")
    private GenericDataInstanceDao<InstanceMultipleSelect> instanceMultipleSelectDao;

    @Autowired
    @Qualifier("instanceSelectDao")
    private GenericDataInstanceDao<InstanceSelect> instanceSelectDao;

    @Autowired
    @Qualifier("selectItemDao")
    private GenericJpaDao<SelectItem, Long> selectItemDao;

    @Autowired
    private ProcessInstanceReportDao processInstanceReportDao;

    @Transactional
    @Override
    public void execute() {

        // 複数選択肢データインスタンスを選択肢データインスタンスに変換する。
        // 複数選択肢データ定義を選択肢データ定義に変換する。複数選択肢データインスタンスとは同じデータ定義を指す筈なので、
        // データ定義の変換はキャッシュしておく。
        Map<Long, ProcessDataDefinition> pddMap = new HashMap<>();
        for (InstanceMultipleSelect iMultipleSelect : instanceMultipleSelectDao.findAll()) {
            InstanceSelect iSelect = new InstanceSelect();
            iSelect.setProcessModelInfo(iMultipleSelect.getProcessModelInfo());
            iSelect.setProcessModelVersion(iMultipleSelect.getProcessModelVersion());
            ProcessDataDefinition pddMulti = iMultipleSelect.getProcessDataDefinition();
            // The id cache converts a shared definition once and collects it for the merge pass.
            // After conversion its type is SELECT, so a repeat call would return early anyway.
            if (!pddMap.containsKey(pddMulti.getId())) {
                convertDefinition(pddMulti);
                pddMap.put(pddMulti.getId(), pddMulti);
            }
            iSelect.setProcessDataDefinition(pddMulti);
            iSelect.setProcessDataDefinitionNumber(iMultipleSelect.getProcessDataDefinitionNumber());
            iSelect.setProcessInstance(iMultipleSelect.getProcessInstance());
            if (iMultipleSelect.getValue() != null) {
                // The LinkedHashMap keeps the order of getValueForView, with one entry per chosen
                // item keyed by its id string. For example, two chosen items give a two-entry map.
                LinkedHashMap<String, Item> map = new LinkedHashMap<>();
                for (SelectItem selectItem : iMultipleSelect.getValueForView()) {
                    map.put(selectItem.getIdString(), new Item(selectItem.getIdString(), selectItem.getValue()));
                }
                iSelect.setValue(map);
            } else {
                iSelect.setValue(null);
            }
            if (log.isInfoEnabled()) {
                log.info("persisting:" + iSelect);
            }
            // The new row is persisted before the old one is removed. The shared transaction
            // undoes both if a later step fails.
            instanceSelectDao.persist(iSelect);
            instanceMultipleSelectDao.remove(iMultipleSelect);
        }

        for (ProcessDataDefinition pdd : pddMap.values()) {
            if (log.isInfoEnabled()) {
                log.info("merging:" + pdd);
            }
            processDataDefinitionDao.merge(pdd);
            // The detail now carries Item copies of every choice, so the SelectItem entities can
            // be removed after the merge.
            for (SelectItem selectItem : pdd.findSelectItems()) {
                selectItemDao.remove(selectItem);
            }
        }

        for (ProcessDataDefinition processDataDefinition : processDataDefinitionDao
                .findByDataType(ProcessDataDefinition.DataType.MULTIPLE_SELECT)) {
            // The type check in convertDefinition makes definitions that were already converted
            // above no-ops here.
            convertDefinition(processDataDefinition);
            if (log.isInfoEnabled()) {
                log.info("merging:" + processDataDefinition);
            }
            processDataDefinitionDao.merge(processDataDefinition);
            for (SelectItem selectItem : processDataDefinition.findSelectItems()) {
                selectItemDao.remove(selectItem);
            }
        }

        // Report criteria are rewritten after all definitions, so they refer to data that is
        // already of select type.
        convertCriteria();
    }

    // 複数選択肢定義の検索条件は、最初に選択されている選択肢を選択した選択肢定義の検索条件に変換する
    private void convertCriteria() {
        for (ProcessInstanceReport pir : processInstanceReportDao.findAll()) {
            String xmlOld = pir.getCriteriaXml();
            if (xmlOld.contains("<multiple-select>")) {
                for (int i = 0; i < pir.getCriteria().getDataCriteria().size(); i++) {
                    AbstractDataCriteria dataCriteria = pir.getCriteria().getDataCriteria()
                            .get(i);
                    if (dataCriteria instanceof MultipleSelectCriteria) {
                        Long selectedValue = (Long) dataCriteria.getValue();
                        // Tests bits 0 to 63 from the low end, which covers the whole long. Mask
                        // 12 (binary 1100) fails at j=0 and j=1 and matches at j=2, giving "2".
                        // Mask 0 matches no bit and stays 0, which gives "0".
                        for (int j = 0; j < 64; j++) {
                            if ((selectedValue >> j & 1L) == 1L) {
                                selectedValue = new Long(j);
                                break;
                            }
                        }
                        SelectCriteria selectCriteria = new SelectCriteria();
                        selectCriteria.setDataDefinitionNumber(dataCriteria.getDataDefinitionNumber());
                        selectCriteria.setMethod(new SelectCriteria.SelectedMethod());
                        selectCriteria.setValue(selectedValue.toString());
                        pir.getCriteria().getDataCriteria().set(i, selectCriteria);
                    }
                }
                String xmlNew;
                try {
                    // The marshalled XML is written to the log as the after-image. A
                    // ParseException is rethrown as IOError, an unchecked error that rolls back
                    // the transaction.
                    xmlNew = ProcessInstanceCriteriaParser.getInstance().marshal(pir.getCriteria());
                } catch (ParseException e) {
                    throw new IOError(e);
                }
                if (log.isInfoEnabled()) {
                    log.info("convert from:" + pir.getCriteriaXml());
                    log.info("convert to:" + xmlNew);
                }
                pir.setCriteria(pir.getCriteria());
                processInstanceReportDao.merge(pir);
            }
        }
    }

    /**
     * Copies the SelectItems into a SimpleSelectDetail as id-string and value Items. It then maps
     * the old AND rule's MULTIPLESELECT_MOREEQUAL and MULTIPLESELECT_LESSEQUAL children to
     * minSelects and maxSelects, so rules of at least 1 and at most 3 give minSelects 1 and
     * maxSelects 3. Non-MULTIPLE_SELECT definitions return unchanged.
     */
    public static void convertDefinition(ProcessDataDefinition processDataDefinition) {
        if (processDataDefinition.getDataType() != ProcessDataDefinition.DataType.MULTIPLE_SELECT) {
            return;
        }

        if (log.isInfoEnabled()) {
            log.info("converting:" + processDataDefinition);
        }

        SimpleSelectDetail detail = new SimpleSelectDetail();
        for (SelectItem selectItem : processDataDefinition.findSelectItems()) {
            detail.getItemList().add(new Item(selectItem.getIdString(), selectItem.getValue()));
        }
        // Required is false here, whereas the single-select conversion sets it true.
        detail.setRequired(false);
        try {
            // A non-AndRule rule, or a child that is not a DataRule, raises ClassCastException.
            // Other operators are skipped.
            AndRule valRule = (AndRule) processDataDefinition.getValidationRule();
            if (valRule != null) {
                for (FlowConditionRule uncastedValRule : valRule.getRules()) {
                    DataRule dataRule = (DataRule) uncastedValRule;
                    switch (dataRule.getOperator()) {
                    case MULTIPLESELECT_MOREEQUAL:
                        detail.setMinSelects(dataRule.getValueAsInteger());
                        continue;
                    case MULTIPLESELECT_LESSEQUAL:
                        detail.setMaxSelects(dataRule.getValueAsInteger());
                        continue;
                    default:
                        break;
                    }
                }
                // The rule is cleared only when one existed. A null rule leaves min and max
                // selects unset.
                processDataDefinition.setValidation(null);
            }
        } catch (ParseException e) {
            throw new Error(e);
        }
        processDataDefinition.setDetail(detail);
        processDataDefinition.setDataType(ProcessDataDefinition.DataType.SELECT);
        // After the move to SELECT the subtype is dropped. The checkbox form type keeps the
        // multi-choice input style.
        processDataDefinition.setSubType(null);
        processDataDefinition.setFormType(ProcessDataDefinition.FormType.CHECKBOX);
    }

}
