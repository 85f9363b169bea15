/*
 * Node form that also carries one email string, stored and returned unchanged.
 */
package com.pelvirio.bpms.core.model.formdata;

public class StartEventMessageForm extends NodeForm {
	private String initQuserEmail;

	public String getInitQuserEmail() {
		return initQuserEmail;
	}

	public void setInitQuserEmail(String initQuserEmail) {
		this.initQuserEmail = initQuserEmail;
	}
}
