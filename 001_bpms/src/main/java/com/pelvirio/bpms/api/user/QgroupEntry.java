/*
 * Moves group data between requests, responses and the Qgroup model. The model constructor copies
 * the id, name and email, plus the parent's id, name and email. asQgroup builds a new model and
 * merge updates an existing one, and neither touches the parent. Ordering, equality and the hash
 * code all rest on the numeric id alone, and JSON output shows the id and parent id as numbers in
 * place of their text.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.core.model.Qgroup;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.struts2.json.annotations.JSON;

public class QgroupEntry implements Comparable<QgroupEntry>{

    private String id;
    private String name;
    private String email;
    private String parentQgroupId;
    private String parentQgroupName;
    private String parentQgroupEmail;

    public QgroupEntry() {
    }

    public QgroupEntry(Qgroup qgroup) {

        // A group without an id leaves id null.
        if (qgroup.getId() != null) {
            this.id = qgroup.getId().toString();
        }
        this.name = qgroup.getName();
        this.email = qgroup.getEmail();

        Qgroup parent = qgroup.getParentQgroup();
        if (parent != null) {
            // The parent fields stay null for a group with no parent; a parent is expected to have
            // an id.
            this.parentQgroupId = parent.getId().toString();
            this.parentQgroupName = parent.getName();
            this.parentQgroupEmail = parent.getEmail();
        }
    }

    /**
     * Carries id, email and name only; the parent is not set. A missing email becomes empty, as a
     * group's email is never null.
     */
    public Qgroup asQgroup() {
        Qgroup qgroup = new Qgroup();
        qgroup.setId(this.getIdAsLong());
        qgroup.setEmail(this.email == null ? "" : this.email);
        qgroup.setName(this.name);
        return qgroup;
    }

    /**
     * Only non-null fields overwrite, so a partial update keeps the rest: an entry with name
     * "Sales" and a null email renames the group and leaves its email alone. The id and the parent
     * are never changed here.
     */
    public void merge(Qgroup qgroup) {

        if (this.email != null) {
            qgroup.setEmail(this.email);
        }
        if (this.name != null) {
            qgroup.setName(this.name);
        }
    }

    @JSON(name = "id")
    public Long getIdAsLong() {
        // Long.parseLong throws NumberFormatException on text that is not a whole number, such as
        // "abc".
        return this.id == null ? null : Long.parseLong(this.id);
    }

    @JSON(name = "parentQgroupId")
    public Long getParentQgroupIdAsLong() {
        return this.parentQgroupId == null ? null : Long.parseLong(this.parentQgroupId);
    }

    @JSON(serialize = false)
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JSON(serialize = false)
    public String getParentQgroupId() {
        return parentQgroupId;
    }

    public void setParentQgroupId(String parentQgroupId) {
        this.parentQgroupId = parentQgroupId;
    }

    public String getParentQgroupName() {
        return parentQgroupName;
    }

    public void setParentQgroupName(String parentQgroupName) {
        this.parentQgroupName = parentQgroupName;
    }

    public String getParentQgroupEmail() {
        return parentQgroupEmail;
    }

    public void setParentQgroupEmail(String parentQgroupEmail) {
        this.parentQgroupEmail = parentQgroupEmail;
    }

    /**
     * CompareToBuilder places a null id before any non-null one and treats two null ids as equal.
     */
    @Override
    public int compareTo(QgroupEntry o){
        return new CompareToBuilder()
            .append(this.getIdAsLong(), o.getIdAsLong())
            .toComparison();
    }

    /**
     * Entries with equal ids are equal whatever their name or email; "01" and "1" both parse to 1
     * and so match.
     */
    @Override
    public boolean equals(Object obj){
        if(! (obj instanceof QgroupEntry)) return false;
        return this.compareTo((QgroupEntry)obj) == 0;
    }

    /**
     * Matches equals: a null id hashes to 0, and equal Longs hash alike.
     */
    @Override
    public int hashCode(){
        Long idAsLong = this.getIdAsLong();
        return idAsLong == null ? 0 : idAsLong.hashCode();
    }
}
