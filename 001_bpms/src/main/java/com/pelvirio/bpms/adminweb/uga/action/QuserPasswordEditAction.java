/*
 * Lets an administrator set a user's password. edit runs without validation, loads the user's
 * email and name for display and returns INPUT to show the form. update relies on the validators
 * on setPassword, and when they fail, InputConfig routes back through edit so the email and name
 * are loaded again before the form reappears.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.interceptor.annotations.InputConfig;
import com.opensymphony.xwork2.validator.annotations.RegexFieldValidator;
import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.opensymphony.xwork2.validator.annotations.StringLengthFieldValidator;
import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.UgaQbpmContext;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.web.ActionSupport;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;

public class QuserPasswordEditAction extends ActionSupport {

	@Autowired
	private UgaQbpmContext ugaQbpmContext;
	
	private String email;
	
	private String name;
	
	private String password;

	private Long quserId;

    /**
     * The password must be present, its length must lie between the two Constants bounds, and
     * every character must fall in the ASCII range from '!' to '~', which rules out spaces and
     * non-ASCII characters.
     */
    @StringLengthFieldValidator(
		key = "validation.Password.length",
		minLength = Constants.MIN_STRING_PASSWORD_LENGTH_AS_STRING, maxLength = Constants.MAX_STRING_PASSWORD_LENGTH_AS_STRING, message = ""
	)
    @RequiredStringValidator(
		key = "validation.required", message = ""
	)
    @RegexFieldValidator(
    	key = "validation.Password.character",
    	expression = "^[!-~]+$"
    )
	public void setPassword(String password) {
		this.password = password;
	}
	
	// Struts テクニック - Getter/Setter
	public void setQuserId(Long quserId) {
		this.quserId = quserId;
	}
	
	public String getEmail() {
		return email;
	}
	
	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}
	
	public Long getQuserId() {
		return quserId;
	}
     
    /**
     * Validation is skipped because opening the form carries no password, so the required check
     * would fail.
     */
    @SkipValidation
    public String edit() {
    	if(quserId == null || quserId < 0) {
    		throw new IllegalArgumentException("quserId >= 0");
    	}
    	
		Quser aQuser = ugaQbpmContext.findQuser(quserId);

		// Email and name are display-only; update sends only the password.
		email = aQuser.getEmail();
		name = aQuser.getName();
		return Action.INPUT;
    }
    
    /*
     * 入力チェックでエラーになった場合は edit を経由して入力画面に戻る
     */
    @InputConfig(methodName = "edit")
    public String update() {
    	if(quserId == null || quserId < 0) {
    		throw new IllegalArgumentException("quserId >= 0");
    	}
		
		// Passing a String selects the password overload of updateQuser, unlike the Long group id
		// in QuserAction.
		ugaQbpmContext.updateQuser(quserId, password);
		return Action.SUCCESS;    	    	
    }
    
}
