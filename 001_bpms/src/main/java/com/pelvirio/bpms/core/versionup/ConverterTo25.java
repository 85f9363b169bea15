/*
 * Turns single-select data into the generic select type in one transaction. Each
 * InstanceSingleSelect is copied into a new InstanceSelect with the same model, definition, number
 * and process instance, and the old row is removed. The definitions these instances reference are
 * converted once, cached by id in pddMap, then merged, and their SelectItem rows are removed. Any
 * SINGLE_SELECT definitions still found by type are converted the same way. Finally, saved report
 * criteria XML has its single-select tags renamed to select and is parsed again.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.ProcessInstanceReportDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessInstanceReport;
import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.processdata.InstanceSelect;
import com.pelvirio.bpms.core.model.processdata.InstanceSingleSelect;
import com.pelvirio.bpms.core.model.processdata.SimpleSelectDetail;
import com.pelvirio.bpms.core.search.processinstance.ProcessInstanceCriteriaParser;
import com.pelvirio.bpms.core.select.Item;
import com.pelvirio.bpms.jpa.GenericJpaDao;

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
 * 単一選択肢データ定義を選択肢データ定義に変換する。
 * また、単一選択肢データインスタンスを選択肢データインスタンスに変換する。
 * 
 */
@Component
@Scope("prototype")
public class ConverterTo25 implements Converter {

    private final static Logger log = LoggerFactory.getLogger(ConverterTo25.class);

    @Autowired
    private ProcessDataDefinitionDao processDataDefinitionDao;

    @Autowired
    @Qualifier("instanceSingleSelectDao")
    private GenericDataInstanceDao<InstanceSingleSelect> instanceSingleSelectDao;

    @Autowired
    @Qualifier("instanceSelectDao")
    private GenericDataInstanceDao<InstanceSelect> instanceSelectDao;

    @Autowired
    @Qualifier("selectItemDao")
    private GenericJpaDao<SelectItem, Long> selectItemDao;

    @Autowired
    private ProcessInstanceReportDao processInstanceReportDao;

    /**
     * One parser instance is taken when this prototype bean is built and is reused for every
     * report.
     */
    private ProcessInstanceCriteriaParser parser = ProcessInstanceCriteriaParser.getInstance();

    @Transactional
    @Override
    public void execute() {

        // 単一選択肢データインスタンスを選択肢データインスタンスに変換する。
        // 単一選択肢データ定義を選択肢データ定義に変換する。単一選択肢データインスタンスとは同じデータ定義を指す筈なので、
        // データ定義の変換はキャッシュしておく。
        Map<Long, ProcessDataDefinition> pddMap = new HashMap<>();
        for (InstanceSingleSelect iSingleSelect : instanceSingleSelectDao.findAll()) {
            InstanceSelect iSelect = new InstanceSelect();
            iSelect.setProcessModelInfo(iSingleSelect.getProcessModelInfo());
            iSelect.setProcessModelVersion(iSingleSelect.getProcessModelVersion());
            ProcessDataDefinition pddSingle = iSingleSelect.getProcessDataDefinition();
            // Many instances can share one definition. The id check converts each definition only
            // once and also collects the set that is merged later. A second conversion would
            // return early anyway, because the type is then SELECT.
            if (!pddMap.containsKey(pddSingle.getId())) {
                convertDefinition(pddSingle);
                pddMap.put(pddSingle.getId(), pddSingle);
            }
            iSelect.setProcessDataDefinition(pddSingle);
            iSelect.setProcessDataDefinitionNumber(iSingleSelect.getProcessDataDefinitionNumber());
            iSelect.setProcessInstance(iSingleSelect.getProcessInstance());
            if (iSingleSelect.getValue() != null) {
                // The single chosen item becomes a one-entry LinkedHashMap keyed by its id string,
                // which is the shape InstanceSelect stores for any number of choices.
                SelectItem selectItem = iSingleSelect.getValueForView();
                LinkedHashMap<String, Item> map = new LinkedHashMap<>();
                map.put(selectItem.getIdString(), new Item(selectItem.getIdString(), selectItem.getValue()));
                iSelect.setValue(map);
            } else {
                iSelect.setValue(null);
            }
            if (log.isInfoEnabled()) {
                log.info("persisting:" + iSelect);
            }
            // The new row is persisted before the old one is removed. Both happen in the same
            // transaction, so a failure undoes both.
            instanceSelectDao.persist(iSelect);
            instanceSingleSelectDao.remove(iSingleSelect);
        }

        // The detail now holds its own Item copies of id string and value, so the SelectItem
        // entities are removed once the definition is merged.
        for (ProcessDataDefinition pdd : pddMap.values()) {
            if (log.isInfoEnabled()) {
                log.info("merging:" + pdd);
            }
            processDataDefinitionDao.merge(pdd);
            for (SelectItem selectItem : pdd.findSelectItems()) {
                selectItemDao.remove(selectItem);
            }
        }

        // This covers SINGLE_SELECT definitions that no instance referenced. The type check in
        // convertDefinition makes a repeated conversion a no-op.
        for (ProcessDataDefinition processDataDefinition : processDataDefinitionDao
                .findByDataType(ProcessDataDefinition.DataType.SINGLE_SELECT)) {
            convertDefinition(processDataDefinition);
            if (log.isInfoEnabled()) {
                log.info("merging:" + processDataDefinition);
            }
            processDataDefinitionDao.merge(processDataDefinition);
            for (SelectItem selectItem : processDataDefinition.findSelectItems()) {
                selectItemDao.remove(selectItem);
            }
        }

        for (ProcessInstanceReport pir : processInstanceReportDao.findAll()) {
            String xml = pir.getCriteriaXml();
            // Only the opening tag is checked. Neither tag contains regex metacharacters, so
            // replaceAll matches them literally.
            if (xml.contains("<single-select>")) {
                xml = xml.replaceAll("<single-select>", "<select>");
                xml = xml.replaceAll("</single-select>", "</select>");
                if (log.isInfoEnabled()) {
                    log.info("convert from:" + pir.getCriteriaXml());
                    log.info("convert to:" + xml);
                }
                try {
                    // The criteria object is rebuilt from the rewritten XML. A parse failure
                    // becomes an Error and rolls back the whole migration.
                    pir.setCriteria(parser.unmarshal(xml));
                } catch (ParseException e) {
                    throw new Error(e);
                }
                processInstanceReportDao.merge(pir);
            }
        }
    }

    /**
     * Copies each SelectItem into the detail as an Item of id string and value, keeping the order
     * of findSelectItems. It marks the detail required and switches the type to SELECT.
     * Definitions of any other type are left unchanged.
     */
    public static void convertDefinition(ProcessDataDefinition processDataDefinition) {
        if (processDataDefinition.getDataType() != ProcessDataDefinition.DataType.SINGLE_SELECT) {
            return;
        }

        if (log.isInfoEnabled()) {
            log.info("converting:" + processDataDefinition);
        }

        SimpleSelectDetail detail = new SimpleSelectDetail();
        for (SelectItem selectItem : processDataDefinition.findSelectItems()) {
            detail.getItemList().add(new Item(selectItem.getIdString(), selectItem.getValue()));
        }
        detail.setRequired(true);
        processDataDefinition.setDetail(detail);
        processDataDefinition.setDataType(ProcessDataDefinition.DataType.SELECT);
    }

}
