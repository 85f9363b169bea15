/*
 * Maps a user to the quser table and XML, and also serves as the Spring Security UserDetails: the
 * login name is the email and the password is the encoded one. Every user gets the same single
 * ROLE_USER authority and is always enabled. Group membership goes through Membership rows.
 * getQgroups turns them into groups, and getPrimaryQgroup picks the group whose transient primary
 * flag a caller has set. Process and system authorities are transient lists that callers load; the
 * has and check methods read them and treat a null list as holding nothing. Commit, removal and
 * update hooks forward the user to the QuserEventHandler bean while a current QbpmContext exists.
 */
package com.pelvirio.bpms.core.model;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.observer.QuserEventHandler;
import com.pelvirio.bpms.core.service.LocaleInitializingService;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;

import freemarker.template.utility.StringUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.PostUpdate;
import javax.persistence.PreRemove;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.GrantedAuthorityImpl;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Under XmlAccessType.NONE only the id attribute, email and name are written; primaryQgroupId has
 * no XML annotation, so it is left out as well.
 */
@XmlRootElement(name = "quser")
@XmlAccessorType(value = XmlAccessType.NONE)
@Entity
@Table(name = "quser")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Quser implements UserDetails, Comparable<Quser>, Serializable {

    @XmlTransient
    @Id
    @SequenceGenerator(name = "quser_id_seq_gen", sequenceName = "quser_id_seq", allocationSize = 1)
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "quser_id_seq_gen")
    private Long id;

    /**
     * Unique because it is also the login name returned by getUsername.
     */
    @XmlElement
    @Column(length = 1000, nullable = false, unique = true)
    private String email;

    /**
     * The raw password has its own column apart from the encoded one; only encodedPassword reaches
     * Spring Security through getPassword.
     */
    @XmlTransient
    @Column(length = 1000)
    private String password;

    @XmlTransient
    @Column(name = "encoded_password", length = 1000)
    private String encodedPassword;

    @XmlElement
    @Column(length = 1000, nullable = false)
    private String name;

    @XmlTransient
    @Column(name = "locale")
    private String locale;

    /**
     * Stored as a bare id, not a relation; getPrimaryQgroup does not read it and relies on
     * Qgroup's transient primary flag instead.
     */
    @Column(name = "primary_qgroup_id")
    private Long primaryQgroupId;

    @XmlTransient
    @OneToMany(targetEntity = Membership.class, mappedBy = "quser")
    private List<Membership> memberships;

    /**
     * Null means not loaded; the reset methods set these back to null, and the has methods then
     * answer false.
     */
    @XmlTransient
    @Transient
    private List<ProcessAuthority> processAuthorities;

    @XmlTransient
    @Transient
    private List<SystemAuthority> systemAuthorities;

    @XmlID
    @XmlAttribute(name = "id")
    public String getXmlId() {
        return (this.id != null) ? this.id.toString() : null;
    }

    /**
     * Leaves memberships null until JPA fills it; getQgroups copes with that by returning an empty
     * list.
     */
    public Quser() {
    }

    public Quser(String email, String name) {
        this();
        this.email = email;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    private static final char PREFIX = 'u';

    /**
     * Example: 7 becomes "u7"; a null id gives an empty string.
     */
    public static String formatId(Long id) {
        if (id == null) return "";
        return new StringBuilder(String.valueOf(PREFIX)).append(id.toString()).toString();
    }

    public String getIdForView() {
        return formatId(id);
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String getPassword() {
        return encodedPassword;
    }

    public String getRawPassword() {
        return password;
    }

    public void setRawPassword(String password) {
        this.password = password;
    }

    public String getEncodedPassword() {
        return encodedPassword;
    }

    public void setEncodedPassword(String encodedPassword) {
        this.encodedPassword = encodedPassword;
    }

    public String getName() {
        return name;
    }

    /**
     * Escapes the name with FreeMarker's JavaScript string encoder so it can sit inside a quoted
     * JS literal; a null name is returned unchanged.
     */
    public String getNameJavaScriptEncoding() {
        if (name != null) {
            return StringUtil.javaScriptStringEnc(name);
        } else {
            return name;
        }
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public Locale getLocale() {
        // With no stored locale, the default comes from the LocaleInitializingService bean; any
        // exception while fetching it, such as a missing application context, falls back to
        // Locale.ROOT.
        if (locale == null) {
            try {
                LocaleInitializingService localeInitializingService = QbpmConfiguration
                        .getApplicationContext().getBean(LocaleInitializingService.class);
                return localeInitializingService.getLocale();
            } catch (Exception e) {
                return Locale.ROOT;
            }
        } else {
            // Rebuilds the locale from the form that setLocale stores: "ja_JP" gives language ja
            // and country JP, three parts also add a variant, and four or more parts give
            // Locale.ROOT.
            String[] splits = this.locale.split("_");
            if (splits.length == 3)
                return new Locale(splits[0], splits[1], splits[2]);
            if (splits.length == 2)
                return new Locale(splits[0], splits[1]);
            if (splits.length == 1)
                return new Locale(splits[0]);
            return Locale.ROOT;
        }
    }

    public void setLocale(Locale locale) {
        // Stores Locale.toString(), the underscore form that getLocale splits again; a null locale
        // throws NullPointerException.
        this.locale = locale.toString();
    }

    public Long getPrimaryQgroupId() {
        return primaryQgroupId;
    }

    public void setPrimaryQgroupId(Long primaryQgroupId) {
        this.primaryQgroupId = primaryQgroupId;
    }

    public List<Membership> findMemberships() {
        // Sorts the entity's memberships in place and returns that list itself rather than a copy.
        Collections.sort(this.memberships);
        return this.memberships;
    }

    public List<Qgroup> getQgroups() {
        if (memberships == null || memberships.isEmpty()) {
            return Lists.newArrayList();
        } else {
            // Guava's transform returns a live view, not a copy: later changes to memberships show
            // through, and each access calls getQgroup again. The empty branch instead returns a
            // new, independent list.
            return Lists.transform(this.memberships, new Function<Membership, Qgroup>() {
                @Override
                public Qgroup apply(final Membership input) {
                    return input.getQgroup();
                }
            });
        }
    }

    public Qgroup getPrimaryQgroup() {
        // Returns the first group with the primary flag set, or null when none has it; the flag is
        // transient, so a caller must set it beforehand.
        for (Qgroup qgroup : getQgroups()) {
            if (qgroup.isPrimary()) {
                return qgroup;
            }
        }
        return null;
    }

    public List<ProcessAuthority> getProcessAuthorities() {
        return processAuthorities;
    }

    public void setProcessAuthorities(List<ProcessAuthority> processAuthorities) {
        this.processAuthorities = processAuthorities;
    }

    public void resetProcessAuthorities() {
        this.processAuthorities = null;
    }

    public List<SystemAuthority> getSystemAuthorities() {
        return systemAuthorities;
    }

    public void setSystemAuthorities(List<SystemAuthority> systemAuthorities) {
        this.systemAuthorities = systemAuthorities;
    }

    public void resetSystemAuthorities() {
        this.systemAuthorities = null;
    }

    public boolean hasProcessAuthority(ProcessAuthority.Type type) {
        if (this.processAuthorities == null) return false;
        for (ProcessAuthority processAuthority : this.processAuthorities) {
            // Compares types by identity and accepts a match on any process model.
            if (processAuthority.getAuthority() == type) return true;
        }
        return false;
    }

    public boolean hasProcessAuthority(ProcessModelInfo processModelInfo, ProcessAuthority.Type type) {
        if (this.processAuthorities == null) return false;
        for (ProcessAuthority processAuthority : this.processAuthorities) {
            // The model must also match via ObjectUtils.equals, so a null model matches only
            // authorities whose model is null.
            if (processAuthority.getAuthority() == type && ObjectUtils.equals(processAuthority.getProcessModelInfo(), processModelInfo)) return true;
        }
        return false;
    }

    public boolean hasSystemAuthority(SystemAuthority.Type type) {
        if (this.systemAuthorities == null) return false;
        for (SystemAuthority systemAuthority : this.systemAuthorities) {
            if (systemAuthority.getAuthority() == type) return true;
        }
        return false;
    }

    /**
     * Returns those of the types that the user holds on the model, in the given order; empty when
     * none is held.
     */
    public ProcessAuthority.Type[] checkProcessAuthority(ProcessModelInfo processModelInfo, ProcessAuthority.Type... types) {
        // Example: asked for three types when the user holds the first and third on this model,
        // the result holds those two in that order; with no types asked, it is an empty array.
        List<ProcessAuthority.Type> results = Lists.newArrayList();
        for (ProcessAuthority.Type type : types) {
            if (hasProcessAuthority(processModelInfo, type)) results.add(type);
        }
        return results.toArray(new ProcessAuthority.Type[results.size()]);
    }

    /**
     * As above, held on any model.
     */
    public ProcessAuthority.Type[] checkProcessAuthority(ProcessAuthority.Type... types) {
        List<ProcessAuthority.Type> results = Lists.newArrayList();
        for (ProcessAuthority.Type type : types) {
            if (hasProcessAuthority(type)) results.add(type);
        }
        return results.toArray(new ProcessAuthority.Type[results.size()]);
    }

    public SystemAuthority.Type[] checkSystemAuthority(SystemAuthority.Type... types) {
        // The same filter as checkProcessAuthority, applied to system authorities; it keeps the
        // argument order and returns an empty array when nothing matches.
        List<SystemAuthority.Type> results = Lists.newArrayList();
        for (SystemAuthority.Type type : types) {
            if (hasSystemAuthority(type)) results.add(type);
        }
        return results.toArray(new SystemAuthority.Type[results.size()]);
    }

    @Override
    public String toString() {
        // Tab-separated id, email and name; an unsaved user prints "null" for the id.
        return new StringBuilder().append(id).append("\t").append(email).append("\t").append(name).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Quser)) {
            return false;
        }
        // Equality means compareTo returns zero, so two users are equal only when name, email and
        // id all match.
        if (this.compareTo((Quser)o) == 0) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Every unsaved user hashes to -1.
        return id == null ? -1 : id.intValue();
    }

    /**
     * Orders by name, then email, then id; an unsaved user's null id sorts first.
     */
    @Override
    public int compareTo(Quser o) {
        return new CompareToBuilder()
                .append(this.name, o.getName())
                .append(this.email, o.getEmail())
                .append(this.id, o.getId())
                .toComparison();
    }

    /**
     * One hook covers insert, delete and update commits; it does nothing without a current
     * QbpmContext, and the handler bean is looked up on each call.
     */
    @PostCommitInsert
    @PostCommitDelete
    @PostCommitUpdate
    public void afterCommit() {
        QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
        if (context != null) {
            QuserEventHandler eventHandler = QbpmConfiguration
            		.getApplicationContext().getBean(QuserEventHandler.class);
            eventHandler.afterCommit(this);
        }
    }

    /**
     * JPA calls this before the removal is carried out, so the handler receives the user while it
     * still exists.
     */
    @PreRemove
    public void beforeRemove() {
        QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
        if (context != null) {
            QuserEventHandler eventHandler = QbpmConfiguration
            		.getApplicationContext().getBean(QuserEventHandler.class);
            eventHandler.beforeRemove(this);
        }
    }

    /**
     * Runs after the database update within the flush, ahead of the post-commit hook, and only
     * when a context is current.
     */
    @PostUpdate
    public void afterMerge() {
        QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
        if (context != null) {
            QuserEventHandler eventHandler = QbpmConfiguration
                    .getApplicationContext().getBean(QuserEventHandler.class);
            eventHandler.afterMerge(this);
        }
    }

    /* ------------------------- UserDetails ------------------------- */

    public static final Collection<GrantedAuthority> GRANTED_AUTHORITY = Arrays.asList((GrantedAuthority) new GrantedAuthorityImpl("ROLE_USER"));

    /**
     * Every user returns the same shared one-element collection; process and system authorities
     * are not passed to Spring Security here.
     */
    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        return GRANTED_AUTHORITY;
    }

    @Override
    public String getUsername() {
        return email;
    }

    /**
     * All four account-status checks answer true, so Spring Security never rejects a user as
     * expired, locked or disabled.
     */
    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }
}
