/*
 * Starts, views and stops process instances for the participant web screens. Each action method
 * validates its ids, calls PeQbpmContext and stores the outcome in fields that the result view
 * reads through getters. start and startAndReuseProcessData fill workitem, and batchStart fills
 * results. view fills processInstance, its data instances and the start activities, and stop fills
 * processInstance on both outcomes. The two single-start methods pass checkStartable before any
 * instance is created.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.inject.internal.Lists;
import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.exception.ObjectIllegalStateException;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.model.Activity;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.model.WorkitemOpResult;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("pe-processInstanceAction")
@Scope("request")
public class ProcessInstanceAction extends ActionSupport {
    @Autowired private PeQbpmContext peQbpmContext;
    @Autowired private LicenseService licenseService;

    private Long activityId;
    private long[] activityIds;
    private Workitem workitem;
    private List<WorkitemOpResult> results;
    private Long processInstanceId;
    private ProcessInstance processInstance;
    private List<ProcessDataInstance> processDataInstances;
    private Set<Activity> startActivities;
    /**
     * Defaults to true when the request gives no value.
     */
    private boolean iframe = true;

    /**
     * License gate: throws LicenseException when no further instance may be created. It is
     * protected so a subclass can change the check.
     */
    protected void checkStartable() throws LicenseException {
        licenseService.throwExceptionIfNotInstanceCreatable();
    }

    public String start() throws LicenseException {
        // Null and negative ids are rejected before the license check runs.
        if (activityId == null || activityId < 0) {
            throw new IllegalArgumentException("activityId >= 0");
        }

        checkStartable();
        workitem = peQbpmContext.startProcess(activityId);
        // The workitem returned by startProcess is read again through findAndCheckWorkitem, and
        // the view gets that result.
        workitem = peQbpmContext.findAndCheckWorkitem(workitem.getId());
        return SUCCESS;
    }

    public String batchStart() {
        // The ids go to the context without validation or license check here; the outcome is a
        // list of WorkitemOpResult that the getters below filter.
        results = peQbpmContext.startProcesses(activityIds);
        return SUCCESS;
    }

    public String startAndReuseProcessData() throws LicenseException {
        if (activityId == null || activityId < 0) {
            throw new IllegalArgumentException("activityId >= 0");
        }
        if (processInstanceId == null || processInstanceId < 0) {
            throw new IllegalArgumentException("processInstanceId >= 0");
        }

        checkStartable();
        // Both ids go to the context call, which takes the earlier instance id as the source of
        // process data to reuse.
        workitem = peQbpmContext.startProcessAndReuseProcessData(activityId, processInstanceId);
        workitem = peQbpmContext.findAndCheckWorkitem(workitem.getId());
        return SUCCESS;
    }

    public String view() {
        if (processInstanceId == null || processInstanceId < 0) {
            throw new IllegalArgumentException("process instance id >= 0");
        }
        // The context call is handed this empty list to fill while it returns the instance itself.
        processDataInstances = new ArrayList<ProcessDataInstance>();
        processInstance = peQbpmContext.findProcessInstanceAndProcessDataInstances(processInstanceId, processDataInstances);
        // Start activities come from the model's latest version, not necessarily the one this
        // instance runs; only the map's keys are kept.
        startActivities = peQbpmContext.findStartableQusers(
            processInstance.getProcessModelInfo().getLatestProcessModel()).keySet();
        return SUCCESS;
    }

    public String stop() throws AuthorityViolationException {
        if (processInstanceId == null || processInstanceId < 0) {
            throw new IllegalArgumentException("processInstanceId > 0");
        }
        try {
            processInstance = peQbpmContext.stopProcessInstance(processInstanceId);
            return SUCCESS;
        } catch (ObjectIllegalStateException e) {
            processInstance = (ProcessInstance)e.getObject();
            return ERROR;
        }
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityIds(long[] activityIds) {
        this.activityIds = activityIds;
    }

    /**
     * Valid only after a start method has set workitem.
     */
    public Long getWorkitemId() {
        return workitem.getId();
    }

    public Workitem getWorkitem() {
        return workitem;
    }

    public List<WorkitemOpResult> getResults() {
        return results;
    }

    /**
     * This and isFailsExist need results, so they apply only after batchStart; successes are
     * copied into a new list.
     */
    public List<WorkitemOpResult> getSuccessResults() {
        return Lists.newArrayList(Iterables.filter(getResults(), new Predicate<WorkitemOpResult>() {
            @Override
            public boolean apply(WorkitemOpResult input) {
                return input.isSuccess();
            }
        }));
    }

    public boolean isFailsExist() {
        return Iterables.any(getResults(), new Predicate<WorkitemOpResult>() {
            @Override
            public boolean apply(WorkitemOpResult input) {
                return !input.isSuccess();
            }
        });
    }

    public void setProcessInstanceId(Long processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public ProcessInstance getProcessInstance() {
        return processInstance;
    }

    public List<ProcessDataInstance> getProcessDataInstances() {
        return processDataInstances;
    }

    public Set<Activity> getStartActivities() {
        return startActivities;
    }

    public void setIframe(boolean iframe) {
        this.iframe = iframe;
    }

    public boolean isIframe() {
        return this.iframe;
    }
}
