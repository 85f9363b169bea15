/*
 * Maps a quser_trigger row: a trigger from AbstractTrigger tied to one required user and one
 * required swimlane work-item type.
 */
package com.pelvirio.bpms.core.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

@Entity
@Table(name = "quser_trigger")
public class QuserTrigger extends AbstractTrigger {

    @ManyToOne(targetEntity = Quser.class)
    @JoinColumn(name = "quser_id", referencedColumnName = "id", nullable = false)
    private Quser quser;

    @Column(name = "workitem_type", nullable = false)
    @Enumerated
    private Swimlane.Type workitemType;

    public Quser getQuser() {
        return quser;
    }

    public void setQuser(Quser quser) {
        this.quser = quser;
    }

    public Swimlane.Type getWorkitemType() {
        return workitemType;
    }

    public void setWorkitemType(Swimlane.Type workitemType) {
        this.workitemType = workitemType;
    }

    @Override
    public String toString() {
        // Prints only the inherited id, for example "QuserTrigger id[5]".
        return new StringBuilder()
                .append("QuserTrigger id[")
                .append(this.getId())
                .append("]")
                .toString();
    }

}
