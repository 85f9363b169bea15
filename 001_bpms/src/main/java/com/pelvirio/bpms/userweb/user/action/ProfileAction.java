/*
 * Edits the user's name, icon and primary group. update() stores them through the user context
 * after framework validation, which includes the icon checks in validate(). edit() fills the form
 * from the current user. When an icon is uploaded, a session flag makes the second edit()
 * afterwards show the save message again: the first edit moves the flag to NEXT_RELOAD, and the
 * second removes it.
 */
package com.pelvirio.bpms.userweb.user.action;

import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.opensymphony.xwork2.validator.annotations.StringLengthFieldValidator;
import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.UserQbpmContext;
import com.pelvirio.bpms.core.service.CustomStyleService;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("user-profileAction")
@Scope("request")
public class ProfileAction extends ActionSupport {

	@Autowired
	private UserQbpmContext userQbpmContext;

	private String name;

	private File icon;
	private String iconContentType;
	private Long primaryQgroupId;


	/**
	 * These are the steps of the session flag kept under SESSION_RELOAD_KEY. The code compares
	 * them by identity, which holds for enum constants.
	 */
	private enum ReloadState {
		ICON_CHANGED, NEXT_RELOAD
	};
	private static final String SESSION_RELOAD_KEY = "RELOAD_KEY";

	public String update() throws IOException {

		userQbpmContext.updateProfile(name, icon, iconContentType, primaryQgroupId);

		// Only an uploaded icon sets the flag. A save that changes just the name shows the message
		// now and nothing on later edits.
		if(icon != null) {
			getSession().put(SESSION_RELOAD_KEY, ReloadState.ICON_CHANGED);
		}
		addMessage(getText("message.Save"));

		return SUCCESS;
	}

	@SkipValidation
	public String edit() {
		name = getQuser().getName();
		primaryQgroupId = getQuser().getPrimaryQgroupId();
		if (getSession().get(SESSION_RELOAD_KEY) == ReloadState.ICON_CHANGED) {
			getSession().put(SESSION_RELOAD_KEY, ReloadState.NEXT_RELOAD);
		} else if (getSession().get(SESSION_RELOAD_KEY) == ReloadState.NEXT_RELOAD) {
			getSession().remove(SESSION_RELOAD_KEY);
			addMessage(getText("message.Save"));
		}
		return SUCCESS;
	}

	@Override
	public void validate() {
		super.validate();
		if (icon != null) {
			// 102400 bytes is 100 × 1024, the 100KB quoted in the message. For example, a
			// 150000-byte file adds this error.
			if (icon.length() > 102400L) {
				addFieldError("icon", getText("format.file.max", new String[] { Long
						.toString(100L) + "KB" }));
			}
			// Both checks always run, so one upload can collect two errors on the icon field.
			if (!ArrayUtils
					.contains(CustomStyleService.ACCEPTABLE_LOGO_CONTENT_TYPE, iconContentType)) {
				addFieldError("icon", getText("message.user.Profile.Icon.fileType"));
			}
		}

	}

	public String getName() {
		return name;
	}

	@RequiredStringValidator(key = "validation.required", message = "")
	@StringLengthFieldValidator(key = "validation.Name.length", maxLength = Constants.MAX_STRING_NAME_LENGTH_AS_STRING, message = "")
	public void setName(String name) {
		this.name = name;
	}

	public void setIcon(File icon) {
		this.icon = icon;
	}

	public void setIconContentType(String iconContentType) {
		this.iconContentType = iconContentType;
	}

	public void setPrimaryQgroupId(Long primaryQgroupId) {
		this.primaryQgroupId = primaryQgroupId;
	}

	public Long getPrimaryQgroupId() {
		return primaryQgroupId;
	}

}
