/*
 * Stores a user as a process-data value by copying the user's id, email and name into its own
 * columns instead of linking the user entity. getValue builds a new Quser from those columns on
 * each call. quserId alone decides whether a value is present. Initial values come from evaluating
 * initValue to a user id and looking that user up through QuserDao.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.model.ProcessInstance;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.formdata.DataQuser;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name="process_data_instance_quser")
public class InstanceQuser extends ProcessDataInstance<Quser, DataQuser> {
	private static final Log log = LogFactory.getLog(InstanceQuser.class);

	@Column(name="quser_id")
	private Long quserId = null;
	@Column(name="email")
	private String email = null;
	@Column(name="name")
	private String name = null;

	public Quser getValue() {
		if (quserId == null) {
			return null;
		}
		final Quser quser = new Quser();
		quser.setId(quserId);
		quser.setEmail(email);
		quser.setName(name);
		return quser;
	}

	/**
	 * Clearing sets only the id to null. Email and name keep their old contents, but every getter
	 * ignores them while the id is null.
	 */
	public void setValue(Quser value) {
		if (value == null) {
			quserId = null;
		} else {
			quserId = value.getId();	
			email = value.getEmail();
			name = value.getName();
		}
	}


	public String getValueForView() {
		if (quserId == null) {
			return null;
		} else {
			// Name and email are shown as name followed by the email in angle brackets; for
			// example, name A and email e give "A <e>".
			return name + " <" + email + ">";			
		}
	}

	public String getValueForMail() {
		if (quserId == null) {
			return null;
		} else {
			return name + " <" + email + ">";
		}
	}

	public String getValueForMailAddressHeader() {
		if (quserId == null) {
			return null;
		} else {
			return email;
		}
	}

	@Override
	public void setInitValue(String initValue, ProcessInstance processInstance) {
		if (initValue == null) {
			setValue(null);
			return;
		}
		// initValue is passed with the process instance to ognlExecuter to get a Long id. A null
		// result clears the value.
		Long aQuserId = ognlExecuter.getValue(initValue, processInstance, Long.class);
		if (aQuserId == null) {
			setValue(null);
			return;
		}

		QuserDao quserDao = QbpmConfiguration.getApplicationContext().getBean(QuserDao.class);
		Quser quser = quserDao.find(aQuserId);
		// If the DAO returns null for an unknown id, setValue clears the value.
		setValue(quser);
	}

}
