/*
 * Returns a user for the API: self fetches the current user and find looks one up by id or email.
 * Both store the result where getSelfQuser exposes it under the JSON name quser.
 */
package com.pelvirio.bpms.userweb.api.user;

import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.api.user.EmailEntry;
import com.pelvirio.bpms.api.user.GenericIdEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.api.user.QuserEntryView;
import com.pelvirio.bpms.core.exception.QuserDoesNotExistException;
import com.pelvirio.bpms.web.ApiActionSupport;

import org.apache.struts2.json.annotations.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "api-user-quserAction")
@Scope("request")
public class QuserAction extends ApiActionSupport {
  private static final Logger log = LoggerFactory.getLogger(QuserAction.class);

  @Autowired
  private QuserApiService quserApiService;
  private QuserEntryView jsonQuser;
  private String email;
  private String id;

  public QuserAction() {
  }

  public String self() {
    jsonQuser = quserApiService.findSelfQuser();
    return SUCCESS;
  }

  public String find() throws ValidationException, QuserDoesNotExistException {
    // Email is used only when id is absent and email is present. Otherwise id is used, so id wins
    // when both are set, and the id lookup gets null when neither is. Example: id=null with an
    // email calls findQuserByEmail; id="5" calls findQuserById.
    if (null == id && email != null) {
      jsonQuser = quserApiService.findQuserByEmail(new EmailEntry(email));
    } else {
      jsonQuser = quserApiService.findQuserById(new GenericIdEntry(id));
    }
    return SUCCESS;
  }

  /**
   * Serialized as "quser" whichever method filled it.
   */
  @JSON(name = "quser")
  public QuserEntryView getSelfQuser() {
    return jsonQuser;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public void setId(String id) {
    this.id = id;
  }
}
