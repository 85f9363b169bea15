/*
 * Carries one count for a point in time; only date and count are set, since the constructor and
 * setters never fill the model info id or name, which stay null.
 */
package com.pelvirio.bpms.core.model;

import java.util.Date;

import org.apache.struts2.json.annotations.JSON;

public class Statistics {

    private Long processModelInfoId;

    private String processModelInfoName;

    private Date date;

    private Long count;

    public Statistics(Date date, Long count) {
        this.date = date;
        this.count = count;
    }

    public Long getProcessModelInfoId() {
        return processModelInfoId;
    }

    public String getProcessModelInfoName() {
        return processModelInfoName;
    }

    /**
     * The Struts2 JSON plugin writes the date in this pattern, for example "2020/01/31 09:05:00".
     */
    @JSON(format = "yyyy/MM/dd HH:mm:ss")
    public Date getDate() {
        return date;
    }

    public Long getCount() {
        return count;
    }

}
