/*
 * Holds a process instance's decimal data value and cuts it to the scale set in the DecimalDetail
 * of its process data definition. It also parses an initial value from an EL expression, builds
 * display and mail text, tests data rules, and recalculates before a merge. Every method that
 * handles a non-null value reads that DecimalDetail, so the definition must be attached first.
 * preMerge evaluates the detail's operation against a view built from this instance and its
 * sibling data instances. It stores any non-null result through setValue, so computed values are
 * cut to the same scale.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.el.ELUtils;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.ProcessInstanceView;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.DataDecimal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name = "process_data_instance_decimal")
public class InstanceDecimal
  extends ProcessDataInstance<BigDecimal, DataDecimal>
{
  private static final Logger log = LoggerFactory.getLogger(InstanceDecimal.class);
  /**
   * Together with PRECISION, this sets the column size: up to 30 digits in all, 10 of them after
   * the decimal point.
   */
  public static final int MAX_SCALE = 10;
  public static final int PRECISION = 30;
  @Column(precision=PRECISION, scale=MAX_SCALE)
  private BigDecimal value = null;
  
  public BigDecimal getValue()
  {
    // Passing the stored value back through setValue means a read always reflects the current
    // detail scale. For example, 1.2345 with scale 2 is returned as 1.23. A null value skips the
    // detail lookup.
    setValue(this.value);
    return this.value;
  }
  
  public void setValue(BigDecimal value)
  {
    if (value == null)
    {
      this.value = null;
      return;
    }
    DecimalDetail detail = (DecimalDetail)getProcessDataDefinition().getDetail();
    // RoundingMode.DOWN truncates toward zero instead of rounding, so -1.239 at scale 2 becomes
    // -1.23 and 2.999 becomes 2.99.
    this.value = value.setScale(detail.getScale(), RoundingMode.DOWN);
  }
  
  public void setInitValue(String initValue, ProcessInstance processInstance)
  {
    if (initValue == null)
    {
      this.value = null;
      return;
    }
    DecimalDetail detail = (DecimalDetail)getProcessDataDefinition().getDetail();
    try
    {
      // The expression is evaluated against the process instance before it is parsed. The parsed
      // result is stored without setScale, so truncation happens only when getValue reads it. A
      // NumberFormatException leaves the value null.
      this.value = detail.parse(ELUtils.evaluate(processInstance, initValue));
    }
    catch (NumberFormatException e)
    {
      this.value = null;
    }
  }
  
  public String getValueForView()
  {
    if (this.value == null) {
      return null;
    }
    DecimalDetail decimalDetail = (DecimalDetail)getProcessDataDefinition().getDetail();
    StringBuilder formattedValueStringBuilder = new StringBuilder();
    formattedValueStringBuilder.append(decimalDetail.getPrefix());
    // The view text is prefix, then the detail-formatted number, then suffix, built the same way
    // as the mail text below.
    formattedValueStringBuilder.append(decimalDetail.format(this.value));
    formattedValueStringBuilder.append(decimalDetail.getSuffix());
    return formattedValueStringBuilder.toString();
  }
  
  public String getValueForMail()
  {
    if (this.value == null) {
      return null;
    }
    DecimalDetail decimalDetail = (DecimalDetail)getProcessDataDefinition().getDetail();
    StringBuilder formattedValueStringBuilder = new StringBuilder();
    formattedValueStringBuilder.append(decimalDetail.getPrefix());
    formattedValueStringBuilder.append(decimalDetail.format(this.value));
    formattedValueStringBuilder.append(decimalDetail.getSuffix());
    return formattedValueStringBuilder.toString();
  }
  
  public boolean evaluate(DataRule dataRule)
  {
    if ((dataRule == null) || (dataRule.getOperator() == null)) {
      return false;
    }
    switch (dataRule.getOperator())
    {
    // EXISTS and NOTEXISTS depend only on whether a value is stored, so they work without a rule
    // value.
    case EXISTS: 
      return this.value != null;
    case NOTEXISTS: 
      return this.value == null;
    }
    // Every comparison operator needs both a stored value and a rule value. Without either, the
    // result is false.
    if ((this.value == null) || (dataRule.getValue() == null)) {
      return false;
    }
    DecimalDetail decimalDetail = (DecimalDetail)getProcessDataDefinition().getDetail();
    // The rule's text is parsed by the same detail as the stored value. Text that parses to null
    // makes the rule false.
    BigDecimal eval = decimalDetail.parse(dataRule.getValue());
    if (eval == null) {
      return false;
    }
    switch (dataRule.getOperator())
    {
    case EQUAL: 
      // compareTo ignores scale, so a stored 1.50 equals a rule value of 1.5.
      return this.value.compareTo(eval) == 0;
    case NOTEQUAL: 
      return this.value.compareTo(eval) != 0;
    case MORETHAN: 
      return this.value.compareTo(eval) > 0;
    case MOREEQUAL: 
      return this.value.compareTo(eval) >= 0;
    case LESSTHAN: 
      return this.value.compareTo(eval) < 0;
    case LESSEQUAL: 
      return this.value.compareTo(eval) <= 0;
    }
    // Any operator not listed above evaluates to false.
    return false;
  }
  
  private DecimalDetail getDetail()
  {
    return (DecimalDetail)getProcessDataDefinition().getDetail();
  }
  
  public void preMerge(List<ProcessDataInstance> dataInstances)
  {
    ProcessInstanceView piView = new ProcessInstanceView(getProcessInstance(), 
      dataInstances);
    DecimalDetail detail = getDetail();
    if (StringUtils.isNotEmpty(detail.getOperation()))
    {
      BigDecimal newValue = ELUtils.evaluateNumber(piView, detail.getOperation());
      log.debug(getProcessInstance().toString() + " calc " + detail.getOperation() + " ->" + (newValue == null ? 
        "null" : 
        newValue.toPlainString()));
      // A null result from the operation keeps the previous value instead of clearing it.
      if (newValue != null) {
        setValue(newValue);
      }
    }
  }
}
