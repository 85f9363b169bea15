/*
 * Lists the process model infos the current context is involved with and builds category options
 * for a selector. The option parameter chooses the filter: a value starting with "category"
 * filters by the rest of the string, and anything else shows the full list.
 */
package com.pelvirio.bpms.userweb.or.action;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.OrQbpmContext;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.model.ProcessModelInfo;
import com.pelvirio.bpms.userweb.pmm.action.ProcessModelListAction;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.util.ListEntry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("or-processModelAction")
@Scope("request")
public class ProcessModelAction extends ActionSupport {

    @Autowired
    private OrQbpmContext orQbpmContext;

    @Autowired
    private ProcessModelInfoDao processModelInfoDao;

    private List<ProcessModelInfo> processModelInfos;

    private List<ListEntry> options = null;
    String option = "";

    public String list() {
        List<ProcessModelInfo> infos = orQbpmContext.findInvolvedProcessModelInfos();

        constructOptions(infos);

        // For example, option "categorySales" gives category "Sales", while "" or null keeps all
        // infos.
        if (option != null && option.startsWith("category")) {
            String category = option.substring("category".length());
            this.processModelInfos = orQbpmContext.filterInvolvedProcessModelInfos(infos, category);
        } else {
            this.processModelInfos = infos;
        }
        return "success";
    }

    private void constructOptions(List<ProcessModelInfo> infos) {
        // A blank entry comes first and is marked selected only when option is exactly "", so a
        // null option selects nothing. The category entries follow; they are built from the infos
        // before filtering, so every category stays offered.
        options = Lists.newArrayList(new ListEntry("", "", StringUtils.equals("", option)));
        options.addAll(ProcessModelListAction.transformCategories(option, orQbpmContext.transformCategories(infos), this));
    }

    public List<ProcessModelInfo> getProcessModelInfos() {
        return processModelInfos;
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
