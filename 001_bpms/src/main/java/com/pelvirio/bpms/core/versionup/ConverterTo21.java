/*
 * Migrates stored LONG process data to DECIMAL within one transaction. execute replaces each long
 * instance with a decimal instance that keeps the same model, version, definition, number and
 * process instance. It converts each referenced definition once through convertDefinition and
 * merges it, then converts the LONG definitions that no instance used. convertDefinition gives
 * each definition a whole-number DecimalDetail that takes over the bounds of the old validation
 * rule.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.ProcessDataDefinitionDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessDataDefinition.DataType;
import com.pelvirio.bpms.core.model.flowcondition.AndRule;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.flowcondition.FlowConditionRule;
import com.pelvirio.bpms.core.model.processdata.DecimalDetail;
import com.pelvirio.bpms.core.model.processdata.InstanceDecimal;
import com.pelvirio.bpms.core.model.processdata.InstanceLong;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * LONG 型のデータを DECIMAL 型に変換するコンバーター
 */
@Component
@Scope("prototype")
public class ConverterTo21 implements Converter {

  private static final Logger log = LoggerFactory.getLogger(ConverterTo21.class);

  @Autowired
  private ProcessDataDefinitionDao processDataDefinitionDao;

  @Autowired
  @Qualifier("instanceLongDao")
  private GenericDataInstanceDao<InstanceLong> instanceLongDao;

  @Autowired
  @Qualifier("instanceDecimalDao")
  private GenericDataInstanceDao<InstanceDecimal> instanceDecimalDao;

  @Override
  @Transactional
  public void execute() {

    // Migrating instances
    Map<Long, ProcessDataDefinition> pddMap = new HashMap<Long, ProcessDataDefinition>();
    for (InstanceLong instance : instanceLongDao.findAll()) {
      InstanceDecimal i = new InstanceDecimal();
      i.setProcessModelInfo(instance.getProcessModelInfo());
      i.setProcessModelVersion(instance.getProcessModelVersion());
      ProcessDataDefinition pdd = instance.getProcessDataDefinition();
      // The id map ensures a definition shared by several instances is converted once and merged
      // once below.
      if (!pddMap.containsKey(pdd.getId())) {
        ConverterTo21.convertDefinition(pdd);
        pddMap.put(pdd.getId(), pdd);
      }
      i.setProcessDataDefinition(pdd);
      i.setProcessDataDefinitionNumber(instance.getProcessDataDefinitionNumber());
      i.setProcessInstance(instance.getProcessInstance());
      // A null value stays null. Otherwise the long is wrapped as a BigDecimal of scale 0, so 42
      // becomes 42 with no fractional digits.
      if (instance.getValue() != null) {
        i.setValue(new BigDecimal(instance.getValue().longValue()));
      } else {
        i.setValue(null);
      }
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder().append("persisting:").append(i).toString());
      }
      instanceDecimalDao.persist(i);
      // The decimal copy is persisted before the long row is removed, all within the same
      // transaction.
      instanceLongDao.remove(instance);
    }

    // Migrating affected definitions
    for (ProcessDataDefinition pdd : pddMap.values()) {
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder().append("merging:").append(pdd).toString());
      }
      processDataDefinitionDao.merge(pdd);
    }

    // Migrating remaining definitions
    for (ProcessDataDefinition pdd : processDataDefinitionDao
        .findByDataType(DataType.LONG)) {
      // If an already converted definition comes back from the query, convertDefinition returns
      // early because its type is DECIMAL.
      ConverterTo21.convertDefinition(pdd);
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder().append("merging:").append(pdd).toString());
      }
      processDataDefinitionDao.merge(pdd);
    }
  }

  /**
   * 定義情報を更新する.
   */
  public static void convertDefinition(ProcessDataDefinition pdd) {
    // Any type other than LONG returns unchanged, so calling this twice on one definition converts
    // it once.
    if (pdd.getDataType() != DataType.LONG) {
      return;
    }
    if (log.isInfoEnabled()) {
      log.info(new StringBuilder().append("converting:").append(pdd).toString());
    }
    // Every converted definition gets scale 0 and empty prefix, suffix and grouping separator;
    // only the bounds and the required flag below differ.
    DecimalDetail detail = new DecimalDetail();
    detail.setScale(0);
    detail.setDecimalSeparator(".");
    detail.setGroupingSeparator("");
    detail.setPrefix("");
    detail.setSuffix("");
    pdd.setDataType(DataType.DECIMAL);
    try {
      // The validation rule must be an AndRule of DataRules. A LESSEQUAL bound sets the maximum, a
      // MOREEQUAL bound the minimum, and EXISTS marks the value required; other operators are
      // discarded. Example: value >= 1 and value <= 99 give minimum 1 and maximum 99.
      AndRule ar = (AndRule) pdd.getValidationRule();
      if (ar != null) {
        for (FlowConditionRule fcr : ar.getRules()) {
          DataRule dr = (DataRule) fcr;
          switch (dr.getOperator()) {
            case LESSEQUAL:
              detail.setMaximum(dr.getValueAsBigDecimal());
              break;
            case MOREEQUAL:
              detail.setMinimum(dr.getValueAsBigDecimal());
              break;
            case EXISTS:
              detail.setRequired(true);
              break;
            default:
              break;
          }
        }
        // Validation is removed only when a rule was present, because the detail now holds its
        // limits.
        pdd.setValidation(null);
      }
    } catch (ParseException e) {
      // An unreadable bound ends the run as an Error rather than silently losing the limit.
      throw new Error(e);
    }
    pdd.setDetail(detail);
  }
}
