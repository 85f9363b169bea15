package com.pelvirio.bpms.core.validator;

import com.pelvirio.bpms.core.model.ProcessModel;

/**
 * The implementation keeps the results of its last validate call. getErrors and getErrorsXml
 * report that run, and collaborators add errors through addNodeError and addModelError.
 */
public interface ModelValidator {
  /**
   * モデルの検証を行います。
   * @param model 検証対象モデル
   * @throws InvalidModelException
   */
  void validate(ProcessModel model) throws InvalidModelException;

  /**
   * モデルの検証を行います。
   * @param model 検証対象モデル
   * @param checkOnImport true: インポート時の検証を行う場合
   * @throws InvalidModelException
   */
  void validate(ProcessModel model, boolean checkOnImport) throws InvalidModelException;
  
  /**
   * model.xml の検証を行います。
   * @param modelXml model.xml
   * @throws InvalidModelException
   */
  void validate(String modelXml) throws InvalidModelException;

  /**
   * 検証結果を取得します。
   */
  ModelErrors getErrors();

  /**
   * 検証結果のXML を取得します。
   */
  String getErrorsXml();

  /**
   * ノードエラーを追加します。
   * @param nodeId ノードID
   * @param errorCode メッセージコード
   */
  void addNodeError(Long nodeId, String errorCode);

  /**
   * モデルエラーを追加します。
   * @param errorCode メッセージコード
   */
  void addModelError(String errorCode);

}
