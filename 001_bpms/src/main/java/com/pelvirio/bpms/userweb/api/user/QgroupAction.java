/*
 * Looks up one group for the API, by id or by name, and exposes it as qgroup; which request
 * parameters are present chooses the lookup.
 */
package com.pelvirio.bpms.userweb.api.user;

import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.api.user.GenericIdEntry;
import com.pelvirio.bpms.api.user.NameEntry;
import com.pelvirio.bpms.api.user.QgroupEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.exception.QgroupDoesNotExistException;
import com.pelvirio.bpms.web.ApiActionSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "api-user-qgroupAction")
@Scope("request")
public class QgroupAction extends ApiActionSupport {
  private static final Logger log = LoggerFactory.getLogger(QgroupAction.class);

  @Autowired
  private QuserApiService quserApiService;
  private QgroupEntry qgroup;
  private String id;
  private String name;

  public QgroupAction() {
  }

  public String find() throws ValidationException, QgroupDoesNotExistException {
    // The name lookup runs only when id is absent and name is present. Otherwise id wins, so with
    // both set the name is ignored, and with neither set the id lookup receives null. Example:
    // id=null, name="Sales" calls findQgroupByName; id="7", name="Sales" calls findQgroupById.
    if (null == id && name != null) {
      qgroup = quserApiService.findQgroupByName(new NameEntry(name));
    } else {
      qgroup = quserApiService.findQgroupById(new GenericIdEntry(id));
    }
    return SUCCESS;
  }

  public QgroupEntry getQgroup() {
    return qgroup;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setId(String id) {
    this.id = id;
  }
}
