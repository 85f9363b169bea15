/*
 * Converts stored CURRENCY process data to DECIMAL in one transaction. execute copies each
 * currency instance into a new decimal instance. It converts the instance's definition the first
 * time that definition's id is seen, then merges those definitions, then converts the CURRENCY
 * definitions that had no instances. convertDefinition turns the currency subtype into a prefix
 * and scale and moves the old validation bounds into a DecimalDetail.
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
import com.pelvirio.bpms.core.model.processdata.InstanceCurrency;
import com.pelvirio.bpms.core.model.processdata.InstanceDecimal;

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
 * CURRENCY 型のデータを DECIMAL 型に変換するコンバーター
 */
@Component
@Scope("prototype")
public class ConverterTo20 implements Converter {

  private static final Logger log = LoggerFactory.getLogger(ConverterTo20.class);

  @Autowired
  private ProcessDataDefinitionDao processDataDefinitionDao;

  @Autowired
  @Qualifier("instanceCurrencyDao")
  private GenericDataInstanceDao<InstanceCurrency> instanceCurrencyDao;

  @Autowired
  @Qualifier("instanceDecimalDao")
  private GenericDataInstanceDao<InstanceDecimal> instanceDecimalDao;

  /**
   * A ParseException rethrown as an Error by convertDefinition leaves this transactional method,
   * and Spring's default rollback rules then undo the whole run.
   */
  @Override
  @Transactional
  public void execute() {
    // Migrating instances
    Map<Long, ProcessDataDefinition> pddMap = new HashMap<Long, ProcessDataDefinition>();
    for (InstanceCurrency instance : instanceCurrencyDao.findAll()) {
      InstanceDecimal i = new InstanceDecimal();
      i.setProcessModelInfo(instance.getProcessModelInfo());
      i.setProcessModelVersion(instance.getProcessModelVersion());
      ProcessDataDefinition pdd = instance.getProcessDataDefinition();
      // Definitions are keyed by id so that a definition shared by many instances is converted and
      // merged once.
      if (!pddMap.containsKey(pdd.getId())) {
        ConverterTo20.convertDefinition(pdd);
        pddMap.put(pdd.getId(), pdd);
      }
      i.setProcessDataDefinition(pdd);
      i.setProcessDataDefinitionNumber(instance.getProcessDataDefinitionNumber());
      i.setProcessInstance(instance.getProcessInstance());
      i.setValue(instance.getValue());
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder().append("persisting:").append(i).toString());
      }
      instanceDecimalDao.persist(i);
      instanceCurrencyDao.remove(instance);
    }

    // Migrating affected definitions
    for (ProcessDataDefinition pdd : pddMap.values()) {
      // The subtype is cleared only now, after convertDefinition has read it to choose the prefix
      // and scale.
      pdd.setSubType(null);
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder().append("merging:").append(pdd).toString());
      }
      processDataDefinitionDao.merge(pdd);
    }

    // Migrating remaining definitions
    for (ProcessDataDefinition pdd : processDataDefinitionDao
        .findByDataType(DataType.CURRENCY)) {
      // If a definition converted in the first loop is returned here, it is already DECIMAL, so
      // convertDefinition returns at once and the definition is only merged again.
      ConverterTo20.convertDefinition(pdd);
      pdd.setSubType(null);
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
    // Only CURRENCY definitions are changed. Any other type returns untouched, so repeated calls
    // do no harm.
    if (pdd.getDataType() != DataType.CURRENCY) {
      return;
    }
    if (log.isInfoEnabled()) {
      log.info(new StringBuilder().append("converting:").append(pdd).toString());
    }
    // The suffix and separators are the same for every currency; only the prefix and scale depend
    // on the subtype.
    DecimalDetail detail = new DecimalDetail();
    detail.setSuffix("");
    detail.setDecimalSeparator(".");
    detail.setGroupingSeparator("");
    switch (pdd.getSubType()) {
      case CURRENCY_YEN:
        detail.setPrefix("¥ ");
        detail.setScale(0);
        break;
      // Example: a dollar definition gets prefix "$ " and scale 2, while a yen definition gets
      // scale 0.
      case CURRENCY_DOLLAR:
        detail.setPrefix("$ ");
        detail.setScale(2);
        break;
      case CURRENCY_EURO:
        detail.setPrefix("\u20ac ");
        detail.setScale(2);
        break;
      // An unlisted subtype leaves the prefix and scale unset on the detail.
      default:
        break;
    }
    pdd.setDataType(DataType.DECIMAL);
    try {
      // The rule is cast to an AndRule whose parts are all cast to DataRule. Each LESSEQUAL bound
      // becomes the maximum, each MOREEQUAL bound the minimum, and EXISTS sets required; other
      // operators are dropped. Example: rules value <= 1000 and exists give maximum 1000 and
      // required true.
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
        // The old validation is cleared only when a rule existed, since its limits now live in the
        // detail.
        pdd.setValidation(null);
      }
    } catch (ParseException e) {
      // A bound that cannot be read as a BigDecimal stops the migration instead of being skipped.
      throw new Error(e);
    }
    pdd.setDetail(detail);
  }
}
