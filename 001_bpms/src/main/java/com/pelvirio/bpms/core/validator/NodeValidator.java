/*
 * Validates one node of a process graph against structural and routing rules and reports each
 * violation as a message key against the node id through the ModelValidator given to
 * setModelValidator. setModelValidator and setUtil must both be called before validate, because
 * nearly every check calls the graph utility or reports an error. validate stores the node in a
 * field that all the private checks read. The checks run in a fixed order and none stops the
 * others, so one node can collect several errors.
 */
package com.pelvirio.bpms.core.validator;

import com.pelvirio.bpms.core.graph.DirectedGraphUtil;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.FlowCondition;
import com.pelvirio.bpms.core.model.Gateway;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessModel;

public class NodeValidator {

  private DirectedGraphUtil util;
  private ProcessModel model;
  private ModelValidator v;
  private Node node;

  public NodeValidator() {
  }

  public void setModelValidator(ModelValidator v) {
    this.v = v;
  }

  public void setUtil(DirectedGraphUtil util) {
    this.util = util;
  }

  /**
   * Runs every check, even after earlier errors. Passing checkOnImport as true skips only the rule
   * against OR flow conditions on activities.
   */
  public void validate(Node node, boolean checkOnImport) {
    this.node = node;
    checkSingleFlow();
    checkSplitInfiniteToken();
    checkSplitDeadlock();
    checkFlowconditionTypeMixed();
    checkFlowconditionDefaultConditioned();
    checkUnexitableNode();
    checkEvent();
    checkGatewayPosition();
    checkStartEventConnection();
    checkInfiniteLoop();
    if (!checkOnImport) checkActivityFlowCondition();
  }

  /**
   * A node with exactly one output flow must carry no flow conditions. Nodes with zero or several
   * output flows skip this rule.
   */
  private void checkSingleFlow() {
    if (node.getOutputFlows().size() != 1) {
      return;
    }
    checkFlowConditionExists();
  }

  private void checkFlowConditionExists() {
    if (node.getFlowConditions().size() > 0) {
      v.addNodeError(node.getId(), "node.flowcondition.exists");
    }
  }

  /**
   * Only splitable nodes are checked. Whether the split is allowed is decided by util.permitSplit
   * over the node's outgoing edges.
   */
  private void checkSplitInfiniteToken() {
    if (node.isSplitable() && !util.permitSplit(node.getOutEdges())) {
      v.addNodeError(node.getId(), "node.split.infiniteToken");
    }
  }

  /**
   * Only splitable nodes are checked, using util.checkRing over the outgoing edges.
   */
  private void checkSplitDeadlock() {
    if (node.isSplitable() && !util.checkRing(node.getOutEdges())) {
      v.addNodeError(node.getId(), "node.split.deadlock");
    }
  }

  /**
   * The first condition's split type is the reference. The first condition that differs reports
   * once and stops the loop; for example, types A, A, B give one error when B is reached. An empty
   * or single-condition list never reports.
   */
  private void checkFlowconditionTypeMixed() {
    FlowCondition.SplitType splitType = null;
    for (FlowCondition fc : node.getFlowConditions()) {
      if (splitType == null) {
        splitType = fc.getSplitType();
        continue;
      }
      if (splitType != fc.getSplitType()) {
        v.addNodeError(node.getId(), "node.flowcondition.typeMixed");
        return;
      }
    }
  }

  /**
   * Form-routing nodes are exempt. A default flow may have a null or empty condition, but any
   * non-empty text is reported, at most once per node.
   */
  private void checkFlowconditionDefaultConditioned() {
    if (node.getRoutingType() == Node.RoutingType.FORM_ROUTING) {
      return;
    }
    for (FlowCondition fc : node.getFlowConditions()) {
      if (fc.getDefaultFlow() && fc.getCondition() != null && fc.getCondition().length() != 0) {
        v.addNodeError(node.getId(), "node.flowcondition.default.conditioned");
        return;
      }
    }
  }

  private void checkUnexitableNode() {
    if (!util.isExitableNode(node)) {
      v.addNodeError(node.getId(), "node.unexitable");
    }
  }

  /**
   * Applies only to event nodes that have an event. A start event must sit on a start node, an end
   * event on an end node, and an intermediate event on neither.
   */
  private void checkEvent() {
    Event event = node.getEvent();
    if (node.getNodeType() != Node.Type.EVENT || event == null) {
      return;
    }
    if (event.getEventType().isStartEvent() && !util.isStartNode(node)) {
      v.addNodeError(node.getId(), "node.event.start.wrongUse");
    }
    if (event.getEventType().isEndEvent() && !util.isEndNode(node)) {
      v.addNodeError(node.getId(), "node.event.end.wrongUse");
    }
    if (event.getEventType().isIntermediateEvent() &&
        (util.isStartNode(node) || util.isEndNode(node))) {
      v.addNodeError(node.getId(), "node.event.intermediate.wrongUse");
    }
  }

  /**
   * A gateway node is reported if the graph utility finds it at the start or at the end of the
   * flow.
   */
  private void checkGatewayPosition() {
    Gateway gateway = node.getGateway();
    if (node.getNodeType() != Node.Type.GATEWAY || gateway == null) {
      return;
    }
    if (util.isStartNode(node) || util.isEndNode(node)) {
      v.addNodeError(node.getId(), "node.gateway.position");
    }
  }

  /**
   * Only the plain START_EVENT type is checked; other start event types return early. One error is
   * added for each successor that is not an activity, so two such successors give two errors.
   */
  private void checkStartEventConnection() {
    Event event = node.getEvent();
    if (node.getNodeType() != Node.Type.EVENT || event == null || !event.getEventType().isStartEvent()) {
      return;
    }
    if (event.getEventType() == Event.Type.START_EVENT) {
      for (Node n : node.getOutNodes()) {
        if (n.getNodeType() != Node.Type.ACTIVITY) {
          v.addNodeError(node.getId(), "node.event.startNotToActivity");
        }
      }
    }
  }

  /**
   * Form-routing activities are exempt. Otherwise the first OR flow condition reports once and
   * stops the loop.
   */
  private void checkActivityFlowCondition() {
    if (node.getNodeType() != Node.Type.ACTIVITY) {
      return;
    }
    if (node.getRoutingType() == Node.RoutingType.FORM_ROUTING) {
      return;
    }
    for (FlowCondition fc : node.getFlowConditions()) {
      if (fc.getSplitType() == FlowCondition.SplitType.OR) {
        v.addNodeError(node.getId(), "node.activity.flowcondition.or");
        return;
      }
    }
  }

  /**
   * Whether the node loops forever is decided entirely by util.infiniteLoop.
   */
  private void checkInfiniteLoop() {
    if (util.infiniteLoop(node)) {
      v.addNodeError(node.getId(), "node.infiniteLoop");
    }
  }
}
