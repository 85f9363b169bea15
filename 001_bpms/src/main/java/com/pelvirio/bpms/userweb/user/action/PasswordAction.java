/*
 * Struts action that changes the signed-in user's password. Annotated setters check that fields
 * are present, within the length limits and made of allowed characters. The validate method then
 * checks the current password through the user service and checks that the two new entries are
 * equal. The edit method shows the form without validation. The update method stores newPassword1
 * through the user context once all checks pass.
 */
package com.pelvirio.bpms.userweb.user.action;

import com.opensymphony.xwork2.validator.annotations.RegexFieldValidator;
import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.opensymphony.xwork2.validator.annotations.StringLengthFieldValidator;
import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.UserQbpmContext;
import com.pelvirio.bpms.core.service.QuserService;
import com.pelvirio.bpms.web.ActionSupport;

import javax.annotation.Resource;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("user-passwordAction")
@Scope("request")
public class PasswordAction extends ActionSupport {

    @Resource
    private UserQbpmContext userQbpmContext;
    @Resource
    private QuserService quserService;

    private String currentPassword;

    private String newPassword1;
    private String newPassword2;

    public String getCurrentPassword() {
        return currentPassword;
    }

    @RequiredStringValidator(message = "", key = "validation.required")
    public void setCurrentPassword(String currentPassword) {
        this.currentPassword = currentPassword;
    }

    public String getNewPassword1() {
        return newPassword1;
    }

    @RequiredStringValidator(message = "", key = "validation.required")
    @StringLengthFieldValidator(message = "", key = "validation.Password.length", minLength = Constants.MIN_STRING_PASSWORD_LENGTH_AS_STRING, maxLength = Constants.MAX_STRING_PASSWORD_LENGTH_AS_STRING)
    @RegexFieldValidator(key = "validation.Password.character", expression = "^[!-~]+$")
    public void setNewPassword1(String newPassword1) {
        this.newPassword1 = newPassword1;
    }

    public String getNewPassword2() {
        return newPassword2;
    }

    @RequiredStringValidator(message = "", key = "validation.required")
    public void setNewPassword2(String newPassword2) {
        this.newPassword2 = newPassword2;
    }

    @Override
    public void validate() {
        // Keeps the inherited validation, which runs before the password checks below.
        super.validate();

        // Skip the password checks if field validation has already failed
        if (hasFieldErrors()) {
            // Returning here avoids a service call and a compare on missing or malformed input, so
            // newPassword2 is only dereferenced after the required checks have passed.
            return;
        }

        // The error is attached to the field itself, so the form can show it beside the
        // current-password input.
        if (!quserService.checkPassword(getQuser(), currentPassword)) {
            addFieldError("currentPassword", getText("validation.user.Password.notmatch.current"));
        }
        // Only equality is checked here, since the length and character rules on newPassword1 have
        // already passed.
        if (!newPassword2.equals(newPassword1)) {
            addFieldError("newPassword1", getText("validation.user.Password.notmatch.confirmation"));
        }
    }

    @SkipValidation
    public String edit() {
        // Skips validation so an empty form can be shown without required-field errors.
        return "input";
    }

    public String update() {
        // This runs only after validate has added no errors, so newPassword1 has already passed
        // every rule above.
        userQbpmContext.changePassword(newPassword1);

        addMessage(getText("message.Save"));
        return "success";
    }

}
