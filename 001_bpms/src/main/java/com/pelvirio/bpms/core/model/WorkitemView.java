/*
 * Flattened read-only view of one workitem together with the process instance data that the
 * superclass holds. It is built either from positional query values through the long constructor
 * or from a loaded Workitem entity. After that, only getters expose it. Struts JSON annotations on
 * those getters decide which properties are serialized and in which date format, and two inherited
 * properties are hidden from JSON here. Equality depends on the workitem id alone.
 */
package com.pelvirio.bpms.core.model;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.struts2.json.annotations.JSON;

/**
 * Extends ProcessInstanceView, so each workitem view also carries the process model and instance
 * fields passed to super.
 */
public class WorkitemView extends ProcessInstanceView implements Serializable {

    private Long id;
    private Long nodeNumber;

    private String nodeName;

    private Long allocatedQuserId;

    private String allocatedQuserName;

    private Long allocatedQgroupId;

    private String allocatedQgroupName;

    private Timestamp createDatetime;

    private Timestamp offerDatetime;

    private Timestamp allocateDatetime;

    private Timestamp startDatetime;

    private Timestamp endDatetime;

    private Timestamp timeLimitDatetime;

    private Workitem.State state;

    private Workitem.FailType failType;

    private Swimlane.Type swimlaneType;

    public WorkitemView() {
    }

    /**
     * Arguments after the superclass ones must arrive in exactly this order, as for a positional
     * projection. Each Date argument must be null or a java.sql.Timestamp, because the casts below
     * throw ClassCastException for a plain Date.
     */
    public WorkitemView(Long id, Long processModelInfoId, String processModelInfoName, String processModelInfoCategory, Long processModelVersion, Long nodeNumber, String nodeName, Long processInstanceId, ProcessInstance.State processInstanceState, String processInstanceTitle, Long processInstanceInitQuserId, String processInstanceInitQuserName, Long processInstanceInitQgroupId, String processInstanceInitQgroupName, Date processInstanceStartDatetime, Date processInstanceEndDatetime, Workitem.State state, Workitem.FailType failType, Long allocatedQuserId, String allocatedQuserName, Long allocatedQgroupId, String allocatedQgroupName, Date createDatetime, Date offerDatetime, Date allocateDatetime, Date startDatetime, Date endDatetime, Date timeLimitDatetime, Swimlane.Type swimlaneType) {
        super(processModelInfoId, processModelInfoName, processModelInfoCategory, processModelVersion, processInstanceId, processInstanceState, processInstanceTitle, processInstanceInitQuserId, processInstanceInitQuserName, processInstanceInitQgroupId, processInstanceInitQgroupName, processInstanceStartDatetime, processInstanceEndDatetime);
        this.id = id;
        this.nodeNumber = nodeNumber;
        this.nodeName = nodeName;
        this.allocatedQuserId = allocatedQuserId;
        this.allocatedQuserName = allocatedQuserName;
        this.allocatedQgroupId = allocatedQgroupId;
        this.allocatedQgroupName = allocatedQgroupName;
        // Casting null yields null, so a time that was never reached stays null in the view.
        this.createDatetime = (Timestamp) createDatetime;
        this.offerDatetime = (Timestamp) offerDatetime;
        this.allocateDatetime = (Timestamp) allocateDatetime;
        this.startDatetime = (Timestamp) startDatetime;
        this.endDatetime = (Timestamp) endDatetime;
        this.timeLimitDatetime = (Timestamp) timeLimitDatetime;
        this.state = state;
        this.failType = failType;
        this.swimlaneType = swimlaneType;
    }

    /**
     * Copies each field from the entity and its process instance. The chained calls for node and
     * swimlane dereference every link, so the workitem needs an activity with a node and a
     * swimlane instance with a swimlane; otherwise a NullPointerException follows.
     */
    public WorkitemView(Workitem workitem) {
        super(workitem.getProcessInstance());
        this.id = workitem.getId();
        this.allocatedQuserId = workitem.getAllocatedQuserId();
        this.allocatedQuserName = workitem.getAllocatedQuserName();
        this.allocatedQgroupId = workitem.getAllocatedQgroupId();
        this.allocatedQgroupName = workitem.getAllocatedQgroupName();
        this.createDatetime = workitem.getCreateDatetime();
        this.offerDatetime = workitem.getOfferDatetime();
        this.allocateDatetime = workitem.getAllocateDatetime();
        this.startDatetime = workitem.getStartDatetime();
        this.endDatetime = workitem.getEndDatetime();
        this.timeLimitDatetime = workitem.getTimeLimitDatetime();
        this.state = workitem.getState();
        this.failType = workitem.getFailType();
        this.nodeName = workitem.getActivity().getNode().getName();
        this.nodeNumber = workitem.getActivity().getNode().getNodeNumber();
        this.swimlaneType = workitem.getSwimlaneInstance().getSwimlane().getSwimlaneType();

    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false, and subclass instances are
        // compared by id as well.
        if (!(obj instanceof WorkitemView)) return false;
        WorkitemView model = (WorkitemView) obj;
        // Objects.equal treats two null ids as equal, so two views without an id compare equal
        // whatever their other fields hold.
        return Objects.equal(this.id, model.getId());
    }

    public Long getId() {
        return id;
    }

    public Long getNodeNumber() {
        return nodeNumber;
    }

    public String getNodeName() {
        return nodeName;
    }

    public Long getAllocatedQuserId() {
        return allocatedQuserId;
    }

    public String getAllocatedQuserName() {
        return allocatedQuserName;
    }

    public Long getAllocatedQgroupId() {
        return allocatedQgroupId;
    }

    public String getAllocatedQgroupName() {
        return allocatedQgroupName;
    }

    @JSON(name = "offerDatetime", format = "yyyy-MM-dd'T'HH:mm:ssZ")
    public Timestamp getCreateDatetime() {
        return createDatetime;
    }

    @JSON(serialize = false)
    public Timestamp getOfferDatetime() {
        return offerDatetime;
    }

    /**
     * This pattern gives second precision with a numeric zone offset such as +0900 and drops
     * milliseconds, unlike the millisecond pattern used on feed posts.
     */
    @JSON(format = "yyyy-MM-dd'T'HH:mm:ssZ")
    public Timestamp getAllocateDatetime() {
        return allocateDatetime;
    }

    @JSON(format = "yyyy-MM-dd'T'HH:mm:ssZ")
    public Timestamp getStartDatetime() {
        return startDatetime;
    }

    @JSON(format = "yyyy-MM-dd'T'HH:mm:ssZ")
    public Timestamp getEndDatetime() {
        return endDatetime;
    }

    @JSON(format = "yyyy-MM-dd'T'HH:mm:ssZ")
    public Timestamp getTimeLimitDatetime() {
        return timeLimitDatetime;
    }

    public Workitem.State getState() {
        return state;
    }

    public Workitem.FailType getFailType() {
        return failType;
    }

    public Swimlane.Type getSwimlaneType() {
        return swimlaneType;
    }

    /**
     * Overridden only to add serialize=false, so the inherited active token node names stay out of
     * this view's JSON while remaining available to Java callers.
     */
    @Override
    @JSON(serialize = false)
    public List<String> getActiveTokenNodeName() {
        return super.getActiveTokenNodeName();
    }

    /**
     * For the same purpose, the inherited process data map is kept out of the JSON output, and
     * Java callers still get the superclass value.
     */
    @Override
    @JSON(serialize = false)
    public Map<String, ProcessDataView> getData() {
        return super.getData();
    }
}
