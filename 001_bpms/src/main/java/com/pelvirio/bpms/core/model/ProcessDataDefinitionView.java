/*
 * Holds a read-only snapshot of a process data definition's display fields, taken in the
 * constructor and meant to be sent to the web browser. Each getter returns the captured value, so
 * later changes to the definition are not reflected here.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.model.processdata.ProcessDataDefinitionDetail;

import java.io.Serializable;

/**
 * ProcessDataDefinitionの情報だけをWebブラウザに渡すためのクラス.
 * 
 */
public class ProcessDataDefinitionView implements Serializable {

  /** svn version. */
  private static final long serialVersionUID = Long.parseLong("$Rev: 14119 $"
      .split(" ")[1]);
  private Long id;

  /**
   * The view order is captured after the fallback to the definition number has been applied.
   * Reading the detail may parse its XML and throw IllegalArgumentException if that XML is
   * malformed.
   */
  public ProcessDataDefinitionView(ProcessDataDefinition definition) {
    this.id = definition.getId();
    this.processDataDefinitionNumber = definition
        .getProcessDataDefinitionNumber();
    this.name = definition.getName();
    this.viewOrder = definition.getViewOrder();
    this.dataType = definition.getDataType();
    this.subType = definition.getSubType();
    this.formType = definition.getFormType();
    // Holds the same detail object that the definition caches, not a separate copy.
    this.detail = definition.getDetail();
  }

  /**
   * idを取得する.
   * 
   * @return id
   */
  public Long getId() {
    return id;
  }

  /**
   * プロセスデータ定義番号を取得する.
   * 
   * @return プロセスデータ定義番号
   */
  public Long getProcessDataDefinitionNumber() {
    return processDataDefinitionNumber;
  }

  /**
   * プロセスデータ定義名を取得する.
   * 
   * @return プロセスデータ定義名
   */
  public String getName() {
    return name;
  }

  /**
   * viewOrderを取得する.
   * 
   * @return viewOrder
   */
  public Long getViewOrder() {
    return this.viewOrder;
  }

  /**
   * データ種類を取得する.
   * 
   * @return データ種類
   */
  public ProcessDataDefinition.DataType getDataType() {
    return dataType;
  }

  /**
   * サブ種類を取得する.
   * 
   * @return サブ種類
   */
  public ProcessDataDefinition.SubType getSubType() {
    return subType;
  }

  /**
   * フォーム種類を取得する.
   * 
   * @return フォーム種類
   */
  public ProcessDataDefinition.FormType getFormType() {
    return formType;
  }

  /**
   * データ型によって異なる情報を取得する.
   * 
   * @return データ型によって異なる情報
   */
  public ProcessDataDefinitionDetail getDetail() {
    return detail;
  }

  private Long processDataDefinitionNumber = null;

  private String name;
  private Long viewOrder;
  private ProcessDataDefinition.DataType dataType;
  private ProcessDataDefinition.SubType subType;
  private ProcessDataDefinition.FormType formType;
  private ProcessDataDefinitionDetail detail = null;
}
