/*
 * A request-scoped action that loads one process model and its info record for display, along with
 * what the view page needs around them. view() finds the model from processModelId, or from
 * processModelInfoId through the info's creating version when no model id is given. It then fills
 * the form-design flag, the authorized users, the message-cache nodes and, only when such nodes
 * exist, the data definitions and an API key. It finishes by adding a warning or a message based
 * on the latest version's state. remove() deletes the info record by processModelInfoId and
 * reports its name.
 */
package com.pelvirio.bpms.userweb.pmm.action;

import com.pelvirio.bpms.api.ApiKeyService;
import com.pelvirio.bpms.core.PmmQbpmContext;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.Node;
import com.pelvirio.bpms.core.model.ProcessAuthority;
import com.pelvirio.bpms.core.model.ProcessDataDefinition;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.service.ProcessAuthorityService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pmm-processModelAction")
@Scope("request")
public class ProcessModelAction extends ActionSupport {
	
	@Autowired
	private PmmQbpmContext pmmQbpmContext;
	
	@Autowired
	private ProcessAuthorityService processAuthorityService;
	
	@Autowired
	private ApiKeyService apiKeyService;

	private Long processModelInfoId;
	private Long processModelId;
	private ProcessModelInfo processModelInfo;
	private ProcessModel processModel;
	
	/**
	 * Users holding each process authority type for the shown info, looked up by the info id in
	 * view().
	 */
	private Map<ProcessAuthority.Type, LinkedHashSet<Quser>> authorizedQusers;
	/**
	 * True only when a form design exists for the info's creating version.
	 */
	private boolean formDesigned;
	
	// メッセージイベントとデータ定義
	private List<Node> nodes;
	private List<ProcessDataDefinition> processDataDefinitions;
	private String apiKey;
	
	// ------------------------
	// Actions
	// ------------------------
	
	public String view() {
		if (processModelId != null) {
			// When both ids are bound, processModelId wins and processModelInfoId is not read; the
			// info is reached through the model instead.
			processModel = pmmQbpmContext.findProcessModel(processModelId);
			processModelInfo = pmmQbpmContext.findProcessModels(processModel.getProcessModelInfo());
		} else {
			processModelInfo = pmmQbpmContext.findProcessModelInfo(this.processModelInfoId);
			processModelInfo = pmmQbpmContext.findProcessModels(processModelInfo);
			// Without a model id the page shows the creating version, so a bare info id always
			// opens the version being edited.
			this.processModel = processModelInfo.getCreatingVersion();
		}

		// view Nodes and form
		ActivityFormDesign design = pmmQbpmContext.findActivityFormDesign(processModelInfo.getCreatingVersion(), null);
		formDesigned = (design != null);
		
		this.authorizedQusers = processAuthorityService.findAuthorizedQusers(processModelInfo.getId());
		
		// メッセージイベントとデータ定義
		nodes = pmmQbpmContext.findNodesOfMessageCacheEvent(processModel);
		// With no message-cache nodes, processDataDefinitions and apiKey are left unset (null), so
		// the page must handle both being null.
		if (nodes.size() != 0) {
			processDataDefinitions = pmmQbpmContext.findProcessDataDefinitions(processModel.getId());
			
			apiKey = this.apiKeyService.getKeyIfRequired();
		}
		
		// Warn when the latest version exists and is both stopped and invalid (state false, valid
		// false); a stopped but valid latest version adds nothing. The message is added only when
		// there is no latest version yet and the creating version is valid.
		if (processModelInfo.getLatestProcessModel() != null
				&& (!processModelInfo.getLatestProcessModel().getState()
						&& !processModelInfo.getLatestProcessModel().getValid())) {
			
			// 停止中かつ不正な最新バージョンの注意喚起
			addWarning(getText("message.pmm.ProcessModel.view.invalid"));
			
		} else if (processModelInfo.getLatestProcessModel() == null
				&& processModelInfo.getCreatingVersion().getValid()) {
			
			// 新規プロセスモデルの非アクティベート時注意喚起
			addMessage(getText("message.pmm.ProcessModel.view.needActivate"));
			
		}
		
		return SUCCESS;
	}

	public String remove() {
		// The deleted record is returned, and its name fills the confirmation message.
		processModelInfo = pmmQbpmContext.deleteProcessModelInfo(this.processModelInfoId);
		addMessage(getText("message.pmm.ProcessModel.remove", new String[]{processModelInfo.getName()}));
		return SUCCESS;
	}

	// ------------------------
	// getter and setter
	// ------------------------
	
	public Long getProcessModelInfoId() {
		return processModelInfoId;
	}

	public void setProcessModelInfoId(Long processModelInfoId) {
		this.processModelInfoId = processModelInfoId;
	}
	
	public Long getProcessModelId() {
		return processModelId;
	}

	public void setProcessModelId(Long processModelId) {
		this.processModelId = processModelId;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public ProcessModel getProcessModel() {
		return processModel;
	}
	
	public Map<ProcessAuthority.Type, LinkedHashSet<Quser>> getAuthorizedQusers() {
		return authorizedQusers;
	}

	public boolean isFormDesigned() {
		return formDesigned;
	}
	
	public List<Node> getNodes() {
		return nodes;
	}
	
	public String getApiKey() {
		return apiKey;
	}
	
	
	public List<ProcessDataDefinition> getProcessDataDefinitions() {
		return processDataDefinitions;
	}
}
