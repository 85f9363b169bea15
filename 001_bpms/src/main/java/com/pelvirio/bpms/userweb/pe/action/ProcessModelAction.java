/*
 * Backs the participant screens that list startable process models and show one model's startable
 * activities. listView and view both refresh instanceExceeding from the license service, so the
 * page can warn when no more instances may be created. listView also builds the category dropdown
 * options. view loads the model and maps its startable activities to StartableQuser entries.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.core.model.StartableQuser;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.userweb.pmm.action.ProcessModelListAction;
import com.pelvirio.bpms.util.MultiValueMap;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts2.util.ListEntry;
import org.springframework.beans.factory.annotation.Autowired;

public class ProcessModelAction extends ActionSupport {
    private static final Log log = LogFactory.getLog(ProcessModelAction.class);
    
    @Autowired private PeQbpmContext peQbpmContext;
    @Autowired private LicenseService licenseService;
    
    private List<ListEntry> options = null;
    private boolean instanceExceeding;

    private Long processModelId;
    private ProcessModel processModel;
    private MultiValueMap<Activity, StartableQuser> activities;

    public String listView() {
        updateInstanceExceeding();
        constructOptions();
        return SUCCESS;
    }
    
    private void constructOptions() {
        // A blank entry goes first so the dropdown can offer no category. The startable categories
        // follow, converted by ProcessModelListAction with this action passed along.
        options = Lists.newArrayList(new ListEntry("", "", true));
        options.addAll(ProcessModelListAction.transformCategories("",
            peQbpmContext.findStartableProcessModelInfoCategories(), this));
    }

    public String view() {
        if (processModelId == null) {
            throw new IllegalArgumentException();
        }
        // The model is read through the base class's context, while the startable users come from
        // peQbpmContext.
        processModel = getQbpmContext().findProcessModel(processModelId);
        activities = peQbpmContext.findStartableQusers(processModel);
        updateInstanceExceeding();
        return SUCCESS;
    }

    private void updateInstanceExceeding() {
        // True exactly when the license service reports that no new instance can be created.
        instanceExceeding = !licenseService.isInstanceCreatable();
    }

    public boolean isInstanceExceeding() {
        return instanceExceeding;
    }

    public List<ListEntry> getOptions() {
        return options;
    }

    public void setProcessModelId(Long processModelId) {
        this.processModelId = processModelId;
    }

    public ProcessModel getProcessModel() {
        return processModel;
    }

    public MultiValueMap<Activity, StartableQuser> getActivities() {
        return activities;
    }
}
