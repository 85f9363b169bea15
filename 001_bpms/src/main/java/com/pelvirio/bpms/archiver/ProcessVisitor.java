/*
 * Walks every element of a ProcessModel in a fixed order and calls beforeVisit and afterVisit
 * hooks, which do nothing here and are overridden by a subclass. Containers open before their
 * contents and close after them. The order is swimlanes, then data definitions with their select
 * items, then nodes with their parts, then flows, and the closing calls run in reverse. Flow
 * conditions differ: they get afterVisit during the first node pass and beforeVisit only in the
 * second pass, after all flows.
 */
package com.pelvirio.bpms.archiver;

import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Flow;
import com.pelvirio.bpms.core.model.FlowCondition;
import com.pelvirio.bpms.core.model.Gateway;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessDataAccessibility;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessTrigger;
import com.pelvirio.bpms.core.model.SelectItem;
import com.pelvirio.bpms.core.model.Swimlane;

public class ProcessVisitor {

	private ProcessModel m;

	public ProcessVisitor(ProcessModel m) {
		this.m = m;
	}

	/**
	 * 訪問
	 */
	public void visit() {

		for (Swimlane swimlane : m.getSwimlanes()) {
			beforeVisit(swimlane);
		}

		for (ProcessDataDefinition pdd : m.getProcessDataDefinitions()) {
			beforeVisit(pdd);
			for (SelectItem selectItem : pdd.findSelectItems()) {
				beforeVisit(selectItem);
			}
		}

		for (Node node : m.getNodes()) {

			beforeVisit(node);

			// Conditions receive afterVisit here, before any beforeVisit call for them.
			for (FlowCondition condition : node.getFlowConditions()) {
				afterVisit(condition);
			}

			// Accessibilities may be null and are then skipped; triggers must be non-null, and an
			// empty trigger list is skipped.
			if (node.getProcessDataAccessibilities() != null)
				for (ProcessDataAccessibility pda : node.getProcessDataAccessibilities()) {
					beforeVisit(pda);
					afterVisit(pda);
				}

			if (node.getProcessTriggers().size() != 0)
				for (ProcessTrigger processTrigger : node.getProcessTriggers()) {
					beforeVisit(processTrigger);
					afterVisit(processTrigger);
				}

			// At most one of activity, event or gateway is visited, chosen by the node type, and
			// any other type visits none of them.
			if (node.getNodeType() == Node.Type.ACTIVITY) {
				Activity activity = node.getActivity();
				beforeVisit(activity);
				afterVisit(activity);
			}

			if (node.getNodeType() == Node.Type.EVENT) {
				Event event = node.getEvent();
				beforeVisit(event);
				afterVisit(event);
			}

			if (node.getNodeType() == Node.Type.GATEWAY) {
				Gateway gateway = node.getGateway();
				beforeVisit(gateway);
				afterVisit(gateway);
			}

		}

		for (Flow flow : m.getFlows()) {
			beforeVisit(flow);
			afterVisit(flow);
		}

		// In this second pass a node's afterVisit runs only after every flow has been visited, so
		// a subclass sees all flows before any node closes.
		for (Node node : m.getNodes()) {

			for (FlowCondition condition : node.getFlowConditions()) {
				beforeVisit(condition);
			}

			afterVisit(node);
		}

		for (ProcessDataDefinition pdd : m.getProcessDataDefinitions()) {
			for (SelectItem selectItem : pdd.findSelectItems()) {
				afterVisit(selectItem);
			}
			afterVisit(pdd);
		}

		for (Swimlane swimlane : m.getSwimlanes()) {
			afterVisit(swimlane);
		}

	}

	/**
	 * プロセス要素を訪問する前に呼ばれる
	 */
	protected void beforeVisit(Object processModelObject) {
	}

	/**
	 * プロセス要素を訪問して処理が終わった後で呼ばれる
	 */
	protected void afterVisit(Object processModelObject) {
	}

}
