/*
 * Captures the display values of one process data instance for the browser. It is filled once in
 * the constructor from the instance and its definition. The raw value and the list summary are
 * kept out of JSON output, so they are for server-side use only.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.model.processdata.ListHelper;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.io.Serializable;
import java.util.Map;

import org.apache.struts2.json.annotations.JSON;

/**
 * ブラウザに配置できるプロセスデータ内容.
 * 
 */
public class ProcessDataView implements Serializable {

  private Long id;
  private Long processDataDefinitionNumber;
  private ProcessDataDefinition.DataType dataType;
  private ProcessDataDefinition.SubType subType;
  private Long viewOrder;
  private Object value;
  private Object rawValue;

  /**
   * コンストラクタ.
   * 
   * @param dataInstance プロセスデータ実体
   */
  public ProcessDataView(ProcessDataInstance dataInstance) {

    this.id = dataInstance.getId();
    this.processDataDefinitionNumber = dataInstance
        .getProcessDataDefinitionNumber();
    this.dataType = dataInstance.getDataType();
    this.subType = dataInstance.getSubType();
    // Taken from the definition, so a definition without a view order supplies its number instead.
    this.viewOrder = dataInstance.getProcessDataDefinition().getViewOrder();
    // value holds the display form of the data, and rawValue holds the stored form that getSummary
    // reads.
    this.value = dataInstance.getValueForView();
    this.rawValue = dataInstance.getValue();
  }

  public Long getId() {
    return id;
  }

  public Long getProcessDataDefinitionNumber() {
    return processDataDefinitionNumber;
  }

  public ProcessDataDefinition.DataType getDataType() {
    return dataType;
  }

  public ProcessDataDefinition.SubType getSubType() {
    return subType;
  }

  public Long getViewOrder() {
    return viewOrder;
  }

  public Object getValue() {
    return this.value;
  }

  @JSON(serialize = false)
  public Object getRawValue() {
    return this.rawValue;
  }

  @JSON(serialize = false)
  public Map<String, String> getSummary() {
    // Only LIST data has a summary. For LIST, the raw value must be a String to pass the cast, and
    // every other type returns null.
    if (this.dataType == ProcessDataDefinition.DataType.LIST) {
      return ListHelper.getSummaryAsMap((String) this.rawValue);
    }
    return null;
  }
}
