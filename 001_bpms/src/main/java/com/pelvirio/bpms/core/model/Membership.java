package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.observer.MembershipEventHandler;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;

import java.io.Serializable;
import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;
import org.springframework.context.MessageSource;

@XmlRootElement(name = "membership")
@XmlAccessorType(XmlAccessType.NONE)
@Entity
@Table(name = "membership")
public class Membership implements Serializable, Comparable<Membership> {

	@XmlTransient
	@Id
	@SequenceGenerator(name = "membership_id_seq_gen",
						sequenceName = "membership_id_seq",
						allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE,
						generator = "membership_id_seq_gen")
	private Long id;

	@XmlIDREF
	@ManyToOne(targetEntity = Quser.class)
	@JoinColumn(name = "quser_id", referencedColumnName = "id", nullable = false)
	private Quser quser;

	@XmlIDREF
	@ManyToOne(targetEntity = Qgroup.class)
	@JoinColumn(name = "qgroup_id", referencedColumnName = "id", nullable = false)
	private Qgroup qgroup;

	public static final String ROLE_LEADER = "_leader";

	@XmlElement
	@Column(length = 1000)
	private String role;

	/** Default constructor  */
	public Membership() {
		;
	}

	/**
	 * @param quser the user of the membership
	 * @param qgroup the group of the membership
	 * @param role the role of the membership
	 */
	public Membership(Quser quser, Qgroup qgroup, String role) {
		this.quser = quser;
		this.qgroup = qgroup;
		this.role = role;
	}

	/** @return the identifier of the membership */
	public Long getId() {
		return id;
	}

	/**
	 * Returns the identifier prefixed with 'm'.
	 * @return the identifier for view, an empty string if the identifier is null
	 */
	public String getIdForView() {
		if (id == null) {
			return "";
		}

		return new StringBuilder("m").append(id.toString()).toString();
	}

	/** @param id the identifier to be set */
	public void setId(Long id) {
		this.id = id;
	}

	/** @return the user of the membership */
	public Quser getQuser() {
		return quser;
	}

	/** @param quser the user of the membership to be set */
	public void setQuser(Quser quser) {
		this.quser = quser;
	}

	/** @return the group of the membership */
	public Qgroup getQgroup() {
		return qgroup;
	}

	/** @param qgroup the group of the membership to be set */
	public void setQgroup(Qgroup qgroup) {
		this.qgroup = qgroup;
	}

	/** @return the role of the membership */
	public String getRole() {
		return role;
	}

	/** @param role the role of the membership to be set */
	public void setRole(String role) {
		this.role = StringUtils.stripToEmpty(role);
	}

	/**
	 * Returns the localized string representation for the role.
	 * @return the string representation
	 */
	public String getRoleForView() {
		return getRoleForView(role);
	}

	/**
	 * @param role the role string representation
	 * @return the localized version of the role string representation
	 */
	public static String getRoleForView(String role) {
		MessageSource messageSource =
				QbpmConfiguration.getCurrentQbpmContext()
				.getApplicationContext();
		Locale locale = QbpmConfiguration.getLocale();

		if (ROLE_LEADER.equals(role)) {
			return messageSource.getMessage("label.Membership.Role.Leader",
					null, locale);
		}
		else {
			return messageSource.getMessage("label.Membership.Role.Null",
					null, locale);
		}
	}

	/**
	 * Tells the role string representation is leader or not.
	 * @param role the role string representation
	 * @return true if the role string representation is leader, otherwise false
	 */
	public static boolean isLeader(String role) {
		return ROLE_LEADER.equals(role);
	}

	public boolean isLeader() {
		return isLeader(role);
	}

	/**
	 * Returns the string representation of this membership.
	 * @return the string representation
	 */
	public String toString() {
		return quser + "\tbelongs to " + qgroup + "\tas " + role;
	}

	/**
	 * Compares this membership to the specified object.
	 * @param obj the object to compare this membership against
	 * @return true if the given object represents a membership equivalent to
	 * this membership, false otherwise
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Membership)) {
			return false;
		}

		Membership target = (Membership)obj;
		if (compareTo(target) == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Returns the hash code of this membership, consistent with equals.
	 * @return the hash code
	 */
	public int hashCode() {
		return role == null ? 0 : role.hashCode();
	}

	/**
	 * Compares two memberships order.
	 * @param o the membership to be compared
	 */
	public int compareTo(Membership o) {
		return new CompareToBuilder()
		.append(qgroup, o.getQgroup())
		.append(quser, o.getQuser())
		.append(role, o.getRole())
		.toComparison();
	}

	//-- HIBERNATE LIFE-CYCLE HANDLING --//

	@PostCommitInsert
	@PostCommitDelete
	@PostCommitUpdate
	public void afterCommit() {
		QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
		if (context == null) {
			// Don't call the membership event handler when the context is not
			// available.
		} else {
			MembershipEventHandler eventHandler =
					QbpmConfiguration.getApplicationContext()
					.getBean(MembershipEventHandler.class);
			eventHandler.afterCommit(this);
		}
	}

}
