/*
 * Checks a process model, given as an object or as model XML, and throws InvalidModelException
 * listing every problem found. Each call resets the error lists, builds a DirectedGraphUtil over
 * the model and hands itself and that util to the NodeValidator. The NodeValidator reports node
 * problems back through addNodeError and addModelError. Graph checks and per-node checks always
 * run; the start event, merge gateway, group and user checks run only when not validating for
 * import. Model, flag and errors stay in fields between calls, so getErrors and getErrorsXml read
 * the result of the last call.
 */
package com.pelvirio.bpms.core.validator;

import com.pelvirio.bpms.archiver.ProcessParser;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.exception.ParseException;
import com.pelvirio.bpms.core.graph.DirectedGraphNode;
import com.pelvirio.bpms.core.graph.DirectedGraphUtil;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.Swimlane;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * モデルの検証を行うクラスです。
 */
public class ModelValidatorImpl implements ModelValidator {

  private static final Logger log = LoggerFactory
      .getLogger(ModelValidatorImpl.class);
  
  @Autowired
  private MessageSource messageSource;

  @Autowired
  private NodeValidator nodeValidator;

  @Autowired
  private ProcessModelGroupChecker processModelGroupChecker;

  @Autowired
  private ProcessParser processParser;

  private String modelXml;

  private ProcessModel model;

  /**
   * Set only by the two-argument validate and not reset by the other overloads, so later calls on
   * the same instance keep the last value.
   */
  private boolean checkOnImport = false;

  private DirectedGraphUtil util;

  private List<ModelError> modelErrors;

  private List<NodeError> nodeErrors;

  private Locale locale;

  /**
   * Runs at the start of every validation; addNodeError and addModelError need the lists created
   * here, so they work only after it has run.
   */
  private void init() {
    modelErrors = new ArrayList<ModelError>();
    nodeErrors = new ArrayList<NodeError>();
    locale = QbpmConfiguration.getLocale();
  }

  /**
   * モデルの検証を行います。
   * @param aModel 検証対象モデル
   * @throws InvalidModelException
   */
  @Override
  public void validate(ProcessModel aModel) throws InvalidModelException {
    this.model = aModel;
    validate();
  }
  
  /**
   * モデルの検証を行います。
   * @param aModel 検証対象モデル
   * @param bCheckOnImport true: インポート時の検証を行う場合
   * @throws InvalidModelException
   */
  @Override
  public void validate(ProcessModel aModel, boolean bCheckOnImport) throws InvalidModelException {
    this.checkOnImport = bCheckOnImport;
    validate(aModel);
  }

  /**
   * model.xml の検証を行います。
   * @param aModelXml model.xml
   * @throws InvalidModelException
   */
  @Override
  public void validate(String aModelXml) throws InvalidModelException {
    this.modelXml = aModelXml;
    try {
      model = processParser.unmarshal(modelXml);
    } catch (ParseException e) {
      e.printStackTrace();
      // The error must be recorded before throwException, which always throws now and so keeps the
      // private validate from running.
      init();
      addModelError("model.xml.notWellFormed");
      throwException();
    }
    validate();
  }

  private void validate() throws InvalidModelException {
    init();
    util = new DirectedGraphUtil(model);

    // The NodeValidator reports through this instance and reads the same graph util, so both must
    // be set before the node loop.
    nodeValidator.setModelValidator(this);
    nodeValidator.setUtil(util);

    // グラフの一般的な問題
    checkStartNode();
    checkEndNode();
    checkSplitGraph();
    checkUnreachableNode();
    checkUnboundedSwimlane();

    // 各ノードの問題
    for (Node node : model.getNodes()) {
      nodeValidator.validate(node, checkOnImport);
    }

    if (!checkOnImport) {
     // 通常    

      checkStartEvent();

      // マージゲートウェイが必要なケースのチェック
      checkMergeGatewayRequierd();

      // 非存在のユーザー、グループの指定

      try {
        // An InvalidModelException from the checker becomes one model error, and checking
        // continues.
        processModelGroupChecker.checkUsingNonExistenceQgroup(model);
      } catch (InvalidModelException e) {
        addModelError("model.group.notexist");
      }

      try {
        processModelGroupChecker.checkUsingNonExistenceQuser(model);
      } catch (InvalidModelException e) {
        addModelError("model.user.notexist");
      }

    }
    throwException();
  }

  private void throwException() throws InvalidModelException {
    // Throws only when at least one error was recorded; the message is ModelErrors.toString, one
    // line per error.
    if (!modelErrors.isEmpty() || !nodeErrors.isEmpty()) {
      if (log.isInfoEnabled()) {
        log.info(new StringBuilder("Process Model Validation Error: ")
            .append(getErrors().toString()).toString());
      }
      throw new InvalidModelException(getErrors().toString());
    }
  }

  /**
   * 検証結果を取得します。
   */
  @Override
  public ModelErrors getErrors() {
    // Wraps the current lists themselves, so errors added later show up in the returned object;
    // before any validation both lists are null.
    return new ModelErrors(modelErrors, nodeErrors);
  }

  /**
   * 検証結果のXML を取得します。
   */
  @Override
  public String getErrorsXml() {
    return ErrorMarshaller.marshall(getErrors());
  }

  /**
   * ノードエラーを追加します。
   * @param nodeId ノードID
   * @param errorCode メッセージコード
   */
  @Override
  public void addNodeError(Long nodeId, String errorCode) {
    // The message is resolved now, in the locale read by init; Spring's MessageSource throws if
    // the code has no message.
    nodeErrors.add(new NodeError(nodeId, errorCode, messageSource.getMessage(
        errorCode, null, locale)));
  }

  /**
   * モデルエラーを追加します。
   * @param errorCode メッセージコード
   */
  @Override
  public void addModelError(String errorCode) {
    modelErrors.add(new ModelError(errorCode, messageSource.getMessage(
        errorCode, null, locale)));
  }

  public ProcessModel getModel() {
    return model;
  }

  private void checkStartNode() {
    if (!util.hasStartNode()) {
      addModelError("model.startNode");
    }
  }

  private void checkEndNode() {
    if (!util.hasEndNode()) {
      addModelError("model.endNode");
    }
  }

  private void checkSplitGraph() {
    if (!util.isConnected()) {
      addModelError("model.separated");
    }
  }

  private void checkUnreachableNode() {
    for (DirectedGraphNode node : util.getUnreachableNodes()) {
      addNodeError(node.getId(), "node.unreachable");
    }
  }

  private void checkUnboundedSwimlane() {
    // Starts from all swimlanes and removes each one a node uses; anything left gives a single
    // model error. For example, lanes A and B with nodes only in A leave B, so the error is added.
    Set<Swimlane> unboundedSwimlanes = new HashSet<Swimlane>();
    unboundedSwimlanes.addAll(model.getSwimlanes());
    for (Node node : model.getNodes()) {
      unboundedSwimlanes.remove(node.getSwimlane());
    }
    if (unboundedSwimlanes.size() > 0) {
      addModelError("model.swimlane.unbound");
    }
  }

  private void checkStartEvent() {
    if (!util.declarativeStartNodeExists()) {
      addModelError("model.startEvent");
    }
  }

  private void checkMergeGatewayRequierd() {
    for (DirectedGraphNode node : util.findMergeGatewayRequiredNodes()) {
      addNodeError(node.getId(), "node.gateway.merge.required");
    }
  }

  /**
   * Replaces the injected NodeValidator.
   */
  public void setNodeValidator(NodeValidator nodeValidator) {
    this.nodeValidator = nodeValidator;
  }

}
