/*
 * Lets the user view and change their interface language. edit() fills request_locale from the
 * user's stored locale. update() parses the submitted string, saves the locale to the user, and
 * switches the locale of the current request.
 */
package com.pelvirio.bpms.userweb.user.action;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.util.LocalizedTextUtil;
import com.pelvirio.bpms.core.UserQbpmContext;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("user-languageAction")
@Scope("request")
public class LanguageAction extends ActionSupport {

	@Autowired
	private UserQbpmContext userQbpmContext;

	private String request_locale = null;

	public String edit() {
		request_locale = getQbpmContext().getQuser().getLocale().toString();
		return INPUT;
	}

	/**
	 * ここででのパラメーターは String 受け
	 */
	public String update() {
		// A missing parameter, or a string that gives no locale, sends the form back without
		// saving anything.
		if (request_locale == null) {
			return INPUT;
		}
		Locale locale = LocalizedTextUtil.localeFromString(request_locale, null);
		if (locale == null) {
			return INPUT;
		}
		userQbpmContext.updateLanguage(locale);
		// Setting the ActionContext locale as well makes this request's response use the new
		// language, not only later requests.
		ActionContext.getContext().setLocale(locale);
		return SUCCESS;
	}

	public String getRequest_locale() {
		return request_locale;
	}

	public void setRequest_locale(String request_locale) {
		this.request_locale = request_locale;
	}

}
