/*
 * Lists the process models the user is authorized to see, optionally filtered by category, and
 * builds the dropdown options for that filter. list rebuilds the options on every request, so the
 * page shows the current categories whatever filter is chosen.
 */
package com.pelvirio.bpms.userweb.pim.action;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.PimQbpmContext;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.userweb.pmm.action.ProcessModelListAction;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.util.ListEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pim-processModelAction")
@Scope("request")
public class ProcessModelAction extends ActionSupport {

	@Autowired private PimQbpmContext pimQbpmContext;
	
	public List<ProcessModelInfo> processModelInfos;
	
	private List<ListEntry> options = null;
	
	String option = "";
	
	public String list() {
		constructOptions();
		
		// An option made of "category" followed by a name filters on that name, so "categorySales"
		// yields "Sales". An empty or null option, or any other value, lists all authorized
		// models.
		if(option != null && option.startsWith("category")) {
			String category = option.substring("category".length());
			
			processModelInfos = pimQbpmContext.findAuthorizedProcessModelInfos(category);
			
		} else {
			processModelInfos = pimQbpmContext.findAuthorizedProcessModelInfos();
			
		}
		
		return SUCCESS;
	}

	
	
	private void constructOptions() {
		// The blank first entry is marked selected only when option is exactly "".
		options = Lists.newArrayList(new ListEntry("", "", StringUtils.equals("", option)));
		options.addAll(ProcessModelListAction.transformCategories(option, pimQbpmContext.findAuthorizedProcessModelInfoCategories(), this));
	}

	public String getOption() {
		return option;
	}	
	
	public void setOption(String option) {
		this.option = option;
	}
	
	public List<ListEntry> getOptions() {
		return options;
	}
	
}
