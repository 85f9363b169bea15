/*
 * Admin actions for listing, adding and deleting licenses. The EditionAccess annotations allow
 * input, add and delete only for the Download and Customized editions; list has no such
 * annotation. add() checks the form and passes the license text and user info to AdminQbpmContext.
 * It turns each failure into a field error with an INPUT result, so the form is shown again.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.license.DuplicateLicenseException;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.license.UserinfoMismatchException;
import com.pelvirio.bpms.core.model.License;
import com.pelvirio.bpms.userweb.filter.EditionInterceptor;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class LicenseAction extends ActionSupport {

	@Autowired
	private AdminQbpmContext adminQbpmContext;

	private List<License> licenses;
	private License license;

	private String licenseText;
	/**
	 * Starts as an empty string, so when the form leaves it out, add() reports it as empty.
	 */
	private String userInfo = "";
	private long licenseId;

	public String list() {
		licenses = adminQbpmContext.findAllLicenses();
		return SUCCESS;
	}

	@EditionInterceptor.EditionAccess(allow = { QbpmConfiguration.Edition.Download, QbpmConfiguration.Edition.Customized })
	public String input() {
		return SUCCESS;
	}

	@EditionInterceptor.EditionAccess(allow = { QbpmConfiguration.Edition.Download, QbpmConfiguration.Edition.Customized })
	public String add() {
		// The license text is checked before the user info, so when both are missing only the
		// licenseText error appears.
		if (licenseText == null || licenseText.isEmpty()) {
			addFieldError("licenseText",
					getText("message.admin.License.add.keyIsEmpty"));
			return INPUT;
		}

		if (userInfo == null || userInfo.isEmpty()) {
			addFieldError("userInfo",
					getText("message.admin.License.add.userinfoIsEmpty"));
			return INPUT;
		}

		// A user info mismatch and a duplicate each get their own message. Any other
		// LicenseException is reported as an invalid key on licenseText.
		try {
			license = adminQbpmContext.addLicenses(licenseText, userInfo);
		} catch (UserinfoMismatchException e) {
			addFieldError("userInfo",
					getText("message.admin.License.add.userinfoMismatch"));
			return INPUT;
		} catch (DuplicateLicenseException e) {
			addFieldError("licenseText",
					getText("message.admin.License.add.duplicate"));
			return INPUT;
		} catch (LicenseException e) {
			addFieldError("licenseText",
					getText("message.admin.License.add.invalidKey"));
			return INPUT;
		}

		addMessage(getText("message.admin.License.add"));

		return SUCCESS;
	}

	@EditionInterceptor.EditionAccess(allow = { QbpmConfiguration.Edition.Download, QbpmConfiguration.Edition.Customized })
	public String delete() {
		// licenseId is 0 if no parameter was bound.
		adminQbpmContext.deleteLicense(licenseId);
		addMessage(getText("message.admin.License.delete"));
		return SUCCESS;
	}

	public List<License> getLicenses() {
		return licenses;
	}

	public License getLicense() {
		return license;
	}

	public void setLicenseText(String licenseText) {
		this.licenseText = licenseText;
	}

	public String getLicenseText() {
		return licenseText;
	}

	public String getUserInfo() {
		return userInfo;
	}

	public void setLicenseId(long licenseId) {
		this.licenseId = licenseId;
	}

	public void setUserInfo(String userInfo) {
		this.userInfo = userInfo;
	}

}
