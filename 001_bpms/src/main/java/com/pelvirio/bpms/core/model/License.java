/*
 * Persists a code string and exposes what CodeProcessor reads from it as a lazily built info map.
 * The method marked with the three post-commit annotations hands the license to the
 * LicenseEventHandler bean when a context is current.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.license.CodeProcessor;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.model.observer.LicenseEventHandler;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;

import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "license")
public class License {

	@Id
	@GeneratedValue
	private Long id;

	@Column(nullable = false, length = 1000000)
	private String code;

	@Transient
	private Map<String, Object> infoMap;

	public static final String ID = "ID";
	public static final String START_DATE = "StartDate";
	public static final String EXPIRE_DATE = "ExpireDate";
	public static final String INSTANCE_NUM = "InstanceNum";
	public static final String USER_NUM = "UserNum";
	public static final String USER_INFO = "UserInfo";
	public static final String CPU_NUM = "CpuNum";
	public static final String VALID_DAYS_NUM = "ValidDaysNum";

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isValid() {
		// Parses the code only to see whether LicenseException is raised; the result is discarded,
		// not cached.
		try {
			CodeProcessor.getObjectMap(code);
			return true;
		}
		catch (LicenseException e) {
			return false;
		}
	}

	public Map<String,Object> getInfoMap() throws LicenseException {
		// Parsed once, then kept until setInfoMap replaces it; a failing parse leaves it null and
		// propagates the exception.
		if (infoMap == null) {
			infoMap = CodeProcessor.getObjectMap(code);
		}
		return infoMap;
	}

	public void setInfoMap(Map<String, Object> infoMap) {
		this.infoMap = infoMap;
	}

	//-- HIBERNATE LIFE-CYCLE HANDLING --//

	@PostCommitInsert
	@PostCommitDelete
	@PostCommitUpdate
	public void afterCommit() {
		QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
		// With no current context the commit passes without notifying anyone.
		if (context == null) {
			// Don't call the license event handler when the context is not
			// available.
		} else {
			LicenseEventHandler eventHandler =
					QbpmConfiguration.getApplicationContext().getBean(LicenseEventHandler.class);
			eventHandler.afterCommit(this);
		}
	}

}
