/*
 * Maps one row of the process_instance_sequence table as a JPA entity holding a counter's next
 * value, its initial value, a refresh kind and an optional refresh timestamp. Only plain accessors
 * are defined here, with no counting or reset logic.
 */
package com.pelvirio.bpms.core.model;

import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "process_instance_sequence")
public class ProcessInstanceSequence
{
    /**
     *  process_instance_sequence Table refresh_type field
     */
    public enum RefreshType {
        NONE, DAILY, MONTHLY, YEARLY
    }

    /**
     * No generated value is declared, so callers must set the id, through the constructor or the
     * setter, before persisting.
     */
    @Id
    private Long id;

    /**
     * New instances start both counters at 1.
     */
    @Column(name = "next_value", nullable = false)
    private Long nextValue = 1L;

    @Column(name = "init_value", nullable = false)
    private Long initValue = 1L;

    @Column(name = "refresh_type", nullable = false)
    private RefreshType refreshType = RefreshType.NONE;

    /**
     * This column is nullable and stays null until a caller sets it.
     */
    @Column(name = "refresh_timestamp")
    private Timestamp refreshTimestamp;

    public ProcessInstanceSequence()
    {
    }

    public ProcessInstanceSequence(final Long id)
    {
        this();
        this.id = id;
    }

    // --------------- GETTER AND SETTER ---------------------

    public Long getId()
    {
        return id;
    }

    public void setId(final Long id)
    {
        this.id = id;
    }

    public Long getNextValue()
    {
        return nextValue;
    }

    public void setNextValue(final Long nextValue)
    {
        this.nextValue = nextValue;
    }

    public Long getInitValue()
    {
        return initValue;
    }

    public void setInitValue(final Long initValue)
    {
        this.initValue = initValue;
    }

    public RefreshType getRefreshType()
    {
        return refreshType;
    }

    public void setRefreshType(final RefreshType refreshType)
    {
        this.refreshType = refreshType;
    }

    public Timestamp getRefreshTimestamp()
    {
        return refreshTimestamp;
    }

    public void setRefreshTimestamp(final Timestamp refreshTimestamp)
    {
        this.refreshTimestamp = refreshTimestamp;
    }
}
