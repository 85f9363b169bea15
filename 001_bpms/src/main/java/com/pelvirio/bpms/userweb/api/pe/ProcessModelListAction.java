/*
 * Lists the activities that can start a process, either all of them or those of one category. The
 * category is chosen by the option parameter when it carries a fixed prefix.
 */
package com.pelvirio.bpms.userweb.api.pe;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.model.StartableActivityView;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-pe-processModelListAction")
@Scope("request")
public class ProcessModelListAction extends ActionSupport {

	@Autowired
	private PeQbpmContext peQbpmContext;

	/**
	 * The default of "" does not start with the prefix, so a request with no option lists every
	 * startable activity.
	 */
	private String option = "";

	private static final String CATEGORY_PREFIX = "category";

	private List<StartableActivityView> startableActivities;

	public String list() {
		// Anything other than a prefixed option, including null, falls back to the unfiltered
		// list.
		if (option == null || !option.startsWith(CATEGORY_PREFIX)) {
			startableActivities = peQbpmContext.findStartableActivityViews();
		} else {
			// The category is whatever follows the prefix; "categorySales" gives "Sales", and
			// "category" alone gives an empty category string.
			String category = option.substring(CATEGORY_PREFIX.length());
			startableActivities = peQbpmContext.findStartableActivityViews(category);
		}
		return "success";
	}

	public List<StartableActivityView> getStartableActivities() {
		return startableActivities;
	}

	public String getOption() {
		return option;
	}

	public void setOption(String option) {
		this.option = option;
	}

}
