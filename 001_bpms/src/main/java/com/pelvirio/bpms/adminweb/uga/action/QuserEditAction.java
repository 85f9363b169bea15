/*
 * Struts action behind a form that creates a user or edits an existing user's email and name.
 * Before any action method runs, XWork checks submitted fields against the annotations on the
 * setters. It then calls validate(), which adds a password check only when creating. add() creates
 * the user and update() saves it. Both turn duplicate-email, duplicate-name and license errors
 * into form messages and return INPUT. The quserId field decides the mode: it is null while
 * creating and set by add() or by the request when editing.
 */
package com.pelvirio.bpms.adminweb.uga.action;

import com.opensymphony.xwork2.interceptor.annotations.InputConfig;
import com.opensymphony.xwork2.validator.annotations.RegexFieldValidator;
import com.opensymphony.xwork2.validator.annotations.RequiredStringValidator;
import com.opensymphony.xwork2.validator.annotations.StringLengthFieldValidator;
import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.UgaQbpmContext;
import com.pelvirio.bpms.core.dao.MembershipDao;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.core.exception.QuserExistsException;
import com.pelvirio.bpms.core.exception.QuserNameExistsException;
import com.pelvirio.bpms.core.license.LicenseException;
import com.pelvirio.bpms.core.model.Membership;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.persistence.EntityNotFoundException;

import org.apache.struts2.interceptor.validation.SkipValidation;
import org.springframework.beans.factory.annotation.Autowired;

public class QuserEditAction extends ActionSupport {

  @Autowired
  private UgaQbpmContext ugaQbpmContext;
  @Autowired
  private QgroupDao qgroupDao;
  @Autowired
  private QuserDao quserDao;
  @Autowired
  private MembershipDao membershipDao;

  private String email;
  private String name;
  private String password;
  private Quser aQuser;

  @RequiredStringValidator(key = "validation.required", message = "")
  @RegexFieldValidator(key = "validation.Email.format", expression = "(?:[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*|)")
  @StringLengthFieldValidator(key = "validation.Email.length", maxLength = Constants.MAX_STRING_EMAIL_LENGTH_AS_STRING, message = "")
  public void setEmail(String email) {
    this.email = email;
  }

  @RequiredStringValidator(key = "validation.required", message = "")
  @StringLengthFieldValidator(key = "validation.Name.length", maxLength = Constants.MAX_STRING_NAME_LENGTH_AS_STRING, message = "")
  public void setName(String name) {
    this.name = name;
  }

  @StringLengthFieldValidator(key = "validation.Password.length", minLength = Constants.MIN_STRING_PASSWORD_LENGTH_AS_STRING, maxLength = Constants.MAX_STRING_PASSWORD_LENGTH_AS_STRING, message = "")
  @RegexFieldValidator(key = "validation.Password.character", expression = "^[!-~]+$")
  public void setPassword(String password) {
    this.password = password;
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

  /**
   * Feeds a two-choice role selector: key true is shown with the "_leader" role label and key
   * false with the label for a null role. LinkedHashMap keeps that order.
   */
  public Map<Boolean, String> getRoles() {
    final Map<Boolean, String> roles = new LinkedHashMap<Boolean, String>();
    roles.put(true, Membership.getRoleForView("_leader"));
    roles.put(false, Membership.getRoleForView(null));
    return roles;
  }

  public Quser getAQuser() {
    return aQuser;
  }

  public String input() {
    return INPUT;
  }

  @Override
  public void validate() {
    super.validate();
    // A null quserId means a new user is being created, so only then is a blank or all-space
    // password an error. update() never changes the password.
    if (quserId == null && (password == null || password.trim().length() == 0)) {
      addFieldError("password", getText("validation.required"));
    }
  }

  public String add() {
    try {
      this.aQuser = ugaQbpmContext.addQuser(this.email, this.name, this.password);
      // Keeps the generated id so the success result can refer to the new user.
      this.quserId = aQuser.getId();
      return SUCCESS;
    } catch (LicenseException e) {
      // Reaching the license limit is not tied to one field, so it is reported as an action error.
      this.addActionError(this.getText("message.uga.Quser.add.exceeded"));

      return INPUT;
    } catch (QuserExistsException e) {
      addFieldError("email", getText("validation.Email.alreadyUsed"));
      return INPUT;
    } catch (QuserNameExistsException e) {
      addFieldError("name", getText("validation.Quser.QuserNameExistsException"));
      return INPUT;
    }

  }

  // quserId
  private Long quserId;

  public void setQuserId(Long quserId) {
    this.quserId = quserId;
  }

  public Long getQuserId() {
    return quserId;
  }

  /**
   * Skips validation so the form can open with empty fields and show no errors.
   */
  @SkipValidation
  public String edit() {
    // A null or negative id is rejected before any lookup.
    if (quserId == null || quserId < 0) {
      throw new IllegalArgumentException("quserId >= 0");
    }
    prepareEdit();

    // Fills the form fields from the stored user. The fields are only copied into the entity
    // later, by update().
    this.email = aQuser.getEmail();
    this.name = aQuser.getName();
    return INPUT;
  }

  /**
   * Reloads only aQuser and leaves the submitted email and name as typed. This way a redisplayed
   * form shows the user's input next to the stored record.
   */
  public String prepareEdit() {
    this.aQuser = ugaQbpmContext.findQuser(quserId);
    return INPUT;
  }

  /**
   * When validation fails, XWork calls prepareEdit instead of update, so the INPUT page still has
   * aQuser.
   */
  @InputConfig(methodName = "prepareEdit")
  public String update() {
    if (quserId == null || quserId < 0) {
      throw new IllegalArgumentException("quserId >= 0");
    }
    try {
      this.aQuser = ugaQbpmContext.updateQuser(quserId, this.email, this.name);
      return SUCCESS;
    } catch (QuserExistsException e) {
      addFieldError("email", getText("validation.Email.alreadyUsed"));
      // Reloads aQuser, then returns INPUT with the field error attached.
      return prepareEdit();
    } catch (QuserNameExistsException e) {
      addFieldError("name", getText("validation.Quser.QuserNameExistsException"));
      return prepareEdit();
    } catch (QuserDoesNotExistException e) {
      // A user removed between loading and saving is reported as a JPA EntityNotFoundException and
      // is not shown as a form error.
      throw new EntityNotFoundException();
    }
  }

}
