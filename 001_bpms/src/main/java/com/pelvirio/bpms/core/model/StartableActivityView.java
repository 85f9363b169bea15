/*
 * Holds a read-only, non-entity view of a startable activity together with details of its process
 * model and model info. It is filled once through the nine-argument constructor and exposes only
 * getters. The activation time is normalized to a Timestamp. The Struts2 JSON plugin serializes it
 * with an ISO-style date, while the CSS class and the display id string are kept out of the JSON.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.model.helper.ProcessModelHelper;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.struts2.json.annotations.JSON;

public class StartableActivityView implements Serializable {

    private Long id;

    private Long processModelInfoId;

    private String processModelInfoName;

    private String processModelInfoCategory;

    private Integer processModelInfoViewPriority;

    private String nodeName;

    private Long processModelId;

    private Timestamp processModelActivateDatetime;

    private Long processModelVersion;

    public StartableActivityView() {
        //Non Hibernate Object
    }

    /**
     * Arguments come in a different order from the fields: row id, node name, then model id,
     * activation time and version, and then the four model-info values; callers must follow that
     * order.
     */
    public StartableActivityView(
            Long id,
            String nodeName,
            Long processModelId,
            Date processModelActivateDatetime,
            Long processModelVersion,

            Long processModelInfoId,
            String processModelInfoName,
            String processModelInfoCategory,
            Integer processModelInfoViewPriority) {
        this.id = id;
        this.processModelInfoId = processModelInfoId;
        this.processModelInfoName = processModelInfoName;
        this.nodeName = nodeName;
        this.processModelId = processModelId;
        // A plain Date is copied into a Timestamp with the same milliseconds; a Timestamp, or
        // null, is stored as it is.
        if (processModelActivateDatetime != null
                && !(processModelActivateDatetime instanceof Timestamp)) {
            this.processModelActivateDatetime = new Timestamp(processModelActivateDatetime.getTime());
        } else {
            this.processModelActivateDatetime = (Timestamp) processModelActivateDatetime;
        }
        this.processModelVersion = processModelVersion;
        this.processModelInfoCategory = processModelInfoCategory;
        this.processModelInfoViewPriority = processModelInfoViewPriority;
    }

    public Long getId() {
        return id;
    }

    @JSON(serialize = false)
    public String getCssClass() {
        // Derives the class from version and activation time; the version must be non-null because
        // it is unboxed.
        return ProcessModelHelper.getCssClass(processModelVersion.longValue(), processModelActivateDatetime);
    }

    @JSON(serialize = false)
    public String getProcessModelIdString() {
        // Example: model info 12 at version 3 gives "m12 ver3".
        return new StringBuilder().append("m").append(processModelInfoId).append(" ver").append(processModelVersion).toString();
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

    public Integer getProcessModelInfoViewPriority() {
        return processModelInfoViewPriority;
    }

    public String getNodeName() {
        return nodeName;
    }

    public Long getProcessModelId() {
        return processModelId;
    }

    @JSON(format = "yyyy-MM-dd'T'HH:mm:ssZZ")
    public Timestamp getProcessModelActivateDatetime() {
        return processModelActivateDatetime;
    }

    public Long getProcessModelVersion() {
        return processModelVersion;
    }

}
