/*
 * Marks valid models as invalid when they have no start event and a start node of their graph is
 * an activity. Published models are stopped through processModelService before being flagged.
 * Models being edited are only flagged. Each flagged model is merged.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.NodeDao;
import com.pelvirio.bpms.core.dao.ProcessModelDao;
import com.pelvirio.bpms.core.graph.DirectedGraphNode;
import com.pelvirio.bpms.core.graph.DirectedGraphUtil;
import com.pelvirio.bpms.core.model.Event;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.service.ProcessModelService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo43 implements Converter {

	private static final Logger log = LoggerFactory.getLogger(ConverterTo43.class);

	@Autowired
	private ProcessModelService processModelService;

	@Autowired
	private ProcessModelDao processModelDao;

	@Autowired
	private NodeDao nodeDao;

	@Override
	/*
	 * validフラグが true のモデルだけをチェックし、
	 * 開始イベントがなく開始ノードにアクティビティを含むものを無効にします。
	 * 公開中のものはprocessModelServiceで停止します。
	 */
	@Transactional
	public void execute() {

		// 公開中 latest
		List<ProcessModel> latests = processModelDao.findLatest();
		for (ProcessModel processModel : latests) {
			// The model is stopped by id before its flag is cleared and merged. Both steps run in
			// the same transaction.
			if (processModel.getValid() && !check(processModel)) {
				processModelService.stopProcessModel(processModel.getId());
				processModel.setValid(false);
				processModelDao.merge(processModel);
			}
		}

		// 編集中 latest
		List<ProcessModel> creatings = processModelDao.findCreating();
		for (ProcessModel processModel : creatings) {
			// Models being edited are not stopped, because only published ones are passed to
			// stopProcessModel.
			if (processModel.getValid() && !check(processModel)) {
				processModel.setValid(false);
				processModelDao.merge(processModel);
			}
		}

	}

	/**
	 * Returns true when the model passes. It passes if it has at least one start-event node, or if
	 * none of its graph's start nodes is an activity. An already invalid model returns false.
	 */
	private boolean check(ProcessModel processModel) {
		if (!processModel.getValid()) {
			return false;
		}

		List<Node> startEventNodes = nodeDao.findByProcessModelAndEventType(
				processModel, Event.Type.START_EVENT);

		if (startEventNodes.size() != 0) {
			return true ;
		}

		// スタートノードを探します
		DirectedGraphUtil dgu = new DirectedGraphUtil(processModel);
		// Each start node from DirectedGraphUtil is cast to Node, so the graph must hold Node
		// instances.
		for (DirectedGraphNode n : dgu.getStartNodes()) {
			Node node = (Node) n;
			// The first activity found among the start nodes fails the check, whatever the other
			// start nodes are.
			if (node.getNodeType() == Node.Type.ACTIVITY) {
				return false;
			}
		}
		// スタートノードにアクティビティはありません
		return true;
	}

}
