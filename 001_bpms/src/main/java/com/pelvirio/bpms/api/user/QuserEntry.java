/*
 * Carries a user's id, name, email and password between the JSON API and the Quser model. The id
 * is stored as a string but serialized to JSON as a number through getIdAsLong. Building an entry
 * from a Quser copies the id, name and email but not the password. merge writes only non-null name
 * and email onto an existing Quser. Entries order by numeric id.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.core.model.Quser;

import org.apache.commons.lang.builder.CompareToBuilder;
import org.apache.struts2.json.annotations.JSON;

public class QuserEntry implements Comparable<QuserEntry> {
	private String id;
	private String name;
	private String email;
	private String password;

	public QuserEntry() {
	}

	public QuserEntry(Quser quser) {
		// A Quser that has not yet been given an id leaves this entry's id null.
		if (quser.getId() != null)
			this.id = quser.getId().toString();
		this.name = quser.getName();
		this.email = quser.getEmail();
	}

	/**
	 * The password is not carried over.
	 */
	public Quser asQuser() {
		Quser quser = new Quser();
		quser.setId(getIdAsLong());
		quser.setEmail(email);
		quser.setName(name);

		return quser;
	}

	public void merge(Quser quser) {
		if (email != null)
			quser.setEmail(email);
		if (name != null)
			quser.setName(name);
	}

	@JSON(name="id")
	public Long getIdAsLong() {
		// A null id stays null. A non-numeric id such as "12a" makes parseLong throw
		// NumberFormatException.
		return (id == null) ? null : Long.parseLong(id);
	}

	/**
	 * Hidden so the JSON output carries the id only once, as the number from getIdAsLong.
	 */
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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public int compareTo(QuserEntry o) {
		// Ids compare as numbers, so "9" sorts before "10". Under CompareToBuilder a null id sorts
		// before any non-null one.
		return new CompareToBuilder().append(this.getIdAsLong(),
				o.getIdAsLong()).toComparison();
	}
}
