package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.model.Quser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.ObjectUtils;

/**
 * a JAXB adapter class for a user data value sent to and received from DataSpider:
 * &lt;quser&gt;&lt;id&gt;..&lt;/id&gt;&lt;email&gt;..&lt;/email&gt;&lt;name&gt;..&lt;/name&gt;&lt;/quser&gt;
 */
@XmlRootElement(name = "quser")
@XmlAccessorType(XmlAccessType.NONE)
public class QuserAdapter {

	@XmlElement
	private Long id;

	@XmlElement
	private String email;

	@XmlElement
	private String name;

	/** default constructor for JAXB parser */
	public QuserAdapter() {
	}

	public QuserAdapter(Quser quser) {
		this.id = quser.getId();
		this.email = quser.getEmail();
		this.name = quser.getName();
	}

	public Long getId() {
		return id;
	}

	/**
	 * consistency check: a received user is accepted only when it describes the stored user
	 * with that id, that is id, email and name are all equal. A missing user never matches.
	 */
	public boolean match(Quser quser) {
		if (quser == null) {
			return false;
		}
		return ObjectUtils.equals(id, quser.getId())
				&& ObjectUtils.equals(email, quser.getEmail())
				&& ObjectUtils.equals(name, quser.getName());
	}

}
