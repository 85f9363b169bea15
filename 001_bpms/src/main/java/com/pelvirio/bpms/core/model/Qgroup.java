/*
 * Maps a group of users to the qgroup table and to XML, as a node in a tree whose parent is the
 * only link persisted. Child groups are held in a transient list that callers fill, while
 * memberships load from Membership's qgroup side. Leaders and other members are read by splitting
 * and sorting those memberships. Ordering, equality and hashing come from name, email and id.
 * After commits and updates, the entity hands itself to the QgroupEventHandler bean, but only
 * while a current QbpmContext exists.
 */
package com.pelvirio.bpms.core.model;

import com.google.common.base.Objects;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.observer.QgroupEventHandler;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PostUpdate;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * With XmlAccessType.NONE only annotated members reach XML: the id attribute, name, email and the
 * parent reference, while memberships, children and the primary flag never do.
 */
@XmlRootElement(name = "qgroup")
@XmlAccessorType(value = XmlAccessType.NONE)
@Entity
@Table(name = "qgroup")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Qgroup implements Comparable<Qgroup>, Serializable {

    /**
     * With an allocation size of 1, each insert draws exactly one value from qgroup_id_seq; the id
     * stays null until the group is persisted.
     */
    @Id
    @SequenceGenerator(name = "qgroup_id_seq_gen", sequenceName = "qgroup_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "qgroup_id_seq_gen")
    private Long id;

    @XmlElement
    @Column(nullable = false, length = 1000)
    private String name;

    /**
     * Written as the parent's XML id, not as a nested element, so parents and children do not
     * recurse; it is null for a root group.
     */
    @XmlIDREF
    @XmlElement(name = "parent-qgroup-id")
    @ManyToOne(targetEntity = Qgroup.class)
    @JoinColumn(name = "parent_qgroup_id", referencedColumnName = "id", nullable = true)
    private Qgroup parentQgroup;

    @XmlElement
    @Column(nullable = false, length = 1000)
    private String email;

    /**
     * Gives the value that XmlIDREF fields such as parentQgroup point at; an unsaved group yields
     * null.
     */
    @XmlID
    @XmlAttribute(name = "id")
    public String getXmlId() {
        return (this.id != null) ? this.id.toString() : null;
    }

    /**
     * Not loaded by JPA, so it holds only what a caller has passed to setChildQgroups, and is
     * empty on a new instance.
     */
    @Transient
    private List<Qgroup> childQgroups;

    /**
     * Owned by Membership's qgroup field and loaded lazily, so the first iteration over it is what
     * reads the rows.
     */
    @OneToMany(targetEntity = Membership.class, mappedBy = "qgroup", fetch = FetchType.LAZY)
    private List<Membership> memberships;

    /**
     * Transient member for membership display check.
     */
    @Transient
    private boolean primary;

    /**
     * required by hibernate
     */
    public Qgroup() {
        // Starting both lists empty lets the find methods iterate a freshly built group without a
        // null check.
        this.childQgroups = new ArrayList<Qgroup>();
        this.memberships = new ArrayList<Membership>();
    }

    public Qgroup(String name, String email, Qgroup parentQgroup) {
        this();
        this.name = name;
        this.email = email;
        this.parentQgroup = parentQgroup;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    private static final char PREFIX = 'g';

    /**
     * Example: 42 becomes "g42"; a null id gives an empty string, not "gnull".
     */
    public static String formatId(Long id) {
        if (id == null) return "";
        return new StringBuilder(String.valueOf(PREFIX)).append(id.toString()).toString();
    }

    public String getIdForView() {
        return formatId(id);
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

    public Qgroup getParentQgroup() {
        return parentQgroup;
    }

    public void setParentQgroup(Qgroup parentQgroup) {
        this.parentQgroup = parentQgroup;
    }

    public List<Qgroup> getChildQgroups() {
        return childQgroups;
    }

    public void setChildQgroups(List<Qgroup> childQgroups) {
        this.childQgroups = childQgroups;
    }

    public boolean isPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    /**
     * 指定のグループに所属しているリーダーを返す。
     */
    public List<Membership> findLeaders() {
        // Builds a new list, so the entity's memberships keep their order; the result is sorted by
        // Membership's natural ordering.
        List<Membership> leaders = new ArrayList<Membership>();
        for (Membership membership : this.memberships) {
            if (membership.isLeader()) {
                leaders.add(membership);
            }
        }
        Collections.sort(leaders);
        return leaders;
    }

    /**
     * 指定のグループに所属しているユーザをリーダーを除き返す。
     */
    public List<Membership> findMembersWithoutLeaders() {
        // The exact complement of findLeaders over the same memberships, again in a new sorted
        // list.
        List<Membership> members = new ArrayList<Membership>();
        for (Membership membership : this.memberships) {
            if (!membership.isLeader()) {
                members.add(membership);
            }
        }
        Collections.sort(members);
        return members;
    }

    /**
     * 指定のグループに所属しているユーザをリーダーの順に返す。
     */
    public List<Membership> findMembers() {
        // Sorts the entity's own memberships list in place and returns that same list, so a caller
        // that edits the result edits the group's collection.
        Collections.sort(this.memberships);
        return this.memberships;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("email", email)
                .add("parentId", parentQgroup != null ? parentQgroup.getId() : null)
                .toString();
    }

    @Override
    public int compareTo(Qgroup o) {
        // Orders by name, then email, then id. An unset id sorts before a set one.
        return new CompareToBuilder()
                .append(this.name, o.getName())
                .append(this.email, o.getEmail())
                .append(this.id, o.getId())
                .toComparison();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Qgroup)) {
            return false;
        }
        Qgroup qgroup = (Qgroup)obj;
        // Equality is delegated to compareTo, so two groups are equal only when name, email and id
        // all match.
        if (this.compareTo(qgroup) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Only the id is hashed, which agrees with equals because equal groups have equal ids;
        // every unsaved group hashes to -1.
        return id == null ? -1 : id.hashCode();
    }

    /**
     * One hook serves insert, delete and update commits; with no current QbpmContext it does
     * nothing, and the handler bean is looked up again on each call.
     */
    @PostCommitInsert
    @PostCommitDelete
    @PostCommitUpdate
    public void afterCommit() {
        QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
        if (context != null) {
            QgroupEventHandler eventHandler = QbpmConfiguration
            		.getApplicationContext().getBean(QgroupEventHandler.class);
            eventHandler.afterCommit(this);
        }
    }

    /**
     * JPA calls this after the update reaches the database within the flush, ahead of the
     * post-commit hook, under the same context guard.
     */
    @PostUpdate
    public void afterMerge() {
        QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
        if (context != null) {
            QgroupEventHandler eventHandler = QbpmConfiguration
            		.getApplicationContext().getBean(QgroupEventHandler.class);
            eventHandler.afterMerge(this);
        }
    }

}
