/*
 * Turns a ProcessInstance, its model info and optionally its process data into a flat,
 * serializable snapshot that getters expose for JSON output. The three constructors build it field
 * by field, from the entity, or from the entity plus data; the last one reuses the entity
 * constructor and then fills the data map. The active-node names and, outside that constructor,
 * the data map are only filled through setters and otherwise stay null. Equality and hashing look
 * only at the instance id, so two views of the same instance count as one in sets and maps even if
 * other fields differ.
 */
package com.pelvirio.bpms.core.model;

import com.google.common.base.Objects;
import com.google.inject.internal.Maps;
import com.pelvirio.bpms.core.model.processdata.ProcessDataInstance;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.struts2.json.annotations.JSON;

public class ProcessInstanceView implements Serializable {
    private Long processModelInfoId;
    private String processModelInfoName;
    private String processModelInfoCategory;
    private Long processModelVersion;
    private Long processInstanceId;
    private ProcessInstance.State processInstanceState;
    private String processInstanceTitle;
    private Long processInstanceInitQuserId;
    private String processInstanceInitQuserName;
    private Long processInstanceInitQgroupId;
    private String processInstanceInitQgroupName;
    private Timestamp processInstanceStartDatetime;
    private Timestamp processInstanceEndDatetime;
    private List<String> activeTokenNodeName;
    private Map<String, ProcessDataView> data;

    public ProcessInstanceView(){
    }

    /**
     * The datetime parameters are typed Date but stored through a cast to Timestamp, so callers
     * must pass java.sql.Timestamp values or null; a plain Date throws ClassCastException here.
     */
    public ProcessInstanceView(
            Long processModelInfoId,
            String processModelInfoName,
            String processModelInfoCategory,
            Long processModelVersion,
            Long processInstanceId,
            ProcessInstance.State processInstanceState,
            String processInstanceTitle,
            Long processInstanceInitQuserId,
            String processInstanceInitQuserName,
            Long processInstanceInitQgroupId,
            String processInstanceInitQgroupName,
            Date processInstanceStartDatetime,
            Date processInstanceEndDatetime) {
        super();
        this.processModelInfoId = processModelInfoId;
        this.processModelInfoName = processModelInfoName;
        this.processModelInfoCategory = processModelInfoCategory;
        this.processModelVersion = processModelVersion;
        this.processInstanceId = processInstanceId;
        this.processInstanceState = processInstanceState;
        this.processInstanceTitle = processInstanceTitle;
        this.processInstanceInitQuserId = processInstanceInitQuserId;
        this.processInstanceInitQuserName = processInstanceInitQuserName;
        this.processInstanceInitQgroupId = processInstanceInitQgroupId;
        this.processInstanceInitQgroupName = processInstanceInitQgroupName;
        this.processInstanceStartDatetime = (Timestamp) processInstanceStartDatetime;
        this.processInstanceEndDatetime = (Timestamp) processInstanceEndDatetime;
    }

    public ProcessInstanceView(ProcessInstance pi) {
        // An instance without model info leaves the three model fields null instead of failing; pi
        // itself must not be null.
        if( pi.getProcessModelInfo() != null ){
            this.processModelInfoId = pi.getProcessModelInfo().getId();
            this.processModelInfoName = pi.getProcessModelInfo().getName();
            this.processModelInfoCategory = pi.getProcessModelInfo().getCategory();
        }

        this.processModelVersion = pi.getProcessModelVersion();
        this.processInstanceId = pi.getId();
        this.processInstanceState = pi.getState();
        this.processInstanceTitle = pi.getTitle();
        this.processInstanceInitQuserId = pi.getInitQuserId();
        this.processInstanceInitQuserName = pi.getInitQuserName();
        this.processInstanceInitQgroupId = pi.getInitQgroupId();
        this.processInstanceInitQgroupName = pi.getInitQgroupName();
        this.processInstanceStartDatetime = pi.getStartDatetime();
        this.processInstanceEndDatetime = pi.getEndDatetime();
    }

    public ProcessInstanceView(ProcessInstance processInstance,
                               List<ProcessDataInstance> data) {
        this(processInstance);
        // Maps is Guice's internal helper, so this is a plain HashMap with no key order.
        this.data = Maps.newHashMap();
        for(ProcessDataInstance dataInstance:data){
            // Keys are the definition number as text, so number 3 becomes key "3"; if two data
            // instances share a number, the later one in the list replaces the earlier one, and a
            // null number throws NullPointerException.
            this.data.put(dataInstance.getProcessDataDefinitionNumber().toString(), new ProcessDataView(dataInstance));
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Any non-view, including null, is unequal; subclasses of the view pass this check.
        if (!(obj instanceof ProcessInstanceView))
            return false;
        ProcessInstanceView view = (ProcessInstanceView) obj;

        // Only the id is compared, null-safely, so two views whose ids are both null are equal.
        return Objects.equal(this.processInstanceId, view.getProcessInstanceId());
    }

    @Override
    public int hashCode() {
        if (this.processInstanceId == null) {
            // A null id hashes like Long -1, which is 0 because the upper and lower 32 bits cancel
            // in Long.hashCode; all null-id views share this hash, matching equals.
            return (Long.valueOf(-1L)).hashCode();
        }

        return this.processInstanceId.hashCode();
    }

    public Long getProcessModelInfoId() {
        return processModelInfoId;
    }

    public String getProcessModelInfoName() {
        return processModelInfoName;
    }

    public String getProcessModelInfoCategory() {
        return processModelInfoCategory;
    }

    public Long getProcessModelVersion() {
        return processModelVersion;
    }

    public Long getProcessInstanceId() {
        return processInstanceId;
    }

    public String getProcessInstanceIdForView(){
        // Display text comes from ProcessInstance.formatId applied to the raw id.
        return ProcessInstance.formatId(this.processInstanceId);
    }

    public ProcessInstance.State getProcessInstanceState() {
        return processInstanceState;
    }

    public String getProcessInstanceTitle() {
        return processInstanceTitle;
    }

    public Long getProcessInstanceInitQuserId() {
        return processInstanceInitQuserId;
    }

    public String getProcessInstanceInitQuserName() {
        return processInstanceInitQuserName;
    }

    public Long getProcessInstanceInitQgroupId() {
        return processInstanceInitQgroupId;
    }

    public String getProcessInstanceInitQgroupName() {
        return processInstanceInitQgroupName;
    }

    /**
     * The Struts2 JSON plugin writes the start time with this pattern, including a zone offset
     * such as +0900; the end time has no annotation and uses the plugin's default format.
     */
    @JSON(format = "yyyy-MM-dd'T'HH:mm:ssZ")
    public Timestamp getProcessInstanceStartDatetime() {
        return processInstanceStartDatetime;
    }

    public Timestamp getProcessInstanceEndDatetime() {
        return processInstanceEndDatetime;
    }

    public List<String> getActiveTokenNodeName() {
        return activeTokenNodeName;
    }

    public void setActiveTokenNodeName(List<String> activeTokenNodeName) {
        this.activeTokenNodeName = activeTokenNodeName;
    }

    public Map<String, ProcessDataView> getData() {
        // Returns the stored map itself, so changes by the caller show up in this view.
        return data;
    }

    public void setData(Map<String, ProcessDataView> data) {
        this.data = data;
    }


}
