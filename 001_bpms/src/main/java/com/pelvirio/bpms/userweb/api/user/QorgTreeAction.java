/*
 * Returns the organization tree entries for a node. search turns the node parameter into a group
 * id or null and passes it, with the qgroupOnly flag, to the service; the result is exposed as
 * qorgs.
 */
package com.pelvirio.bpms.userweb.api.user;

import com.pelvirio.bpms.api.user.QorgEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "api-user-qorgTreeAction")
@Scope("request")
public class QorgTreeAction extends ApiActionSupport {

  @Autowired
  private QuserApiService quserApiService;

  // fields for input
  private String node;
  private boolean qgroupOnly = false;
  // fields for output
  private List<QorgEntry> qorgs;

  public QorgTreeAction() {
  }

  public String search() {
    Long qgroupId = null;
    // isNotBlank excludes the empty string, which isNumeric accepts. A sign or a space fails
    // isNumeric, so "-3" leaves the id null.
    if (StringUtils.isNotBlank(node) && StringUtils.isNumeric(node)) {
      try {
        qgroupId = Long.valueOf(node);
      } catch (NumberFormatException e) {
      }
    }
    qorgs = quserApiService.searchQorg(qgroupId, qgroupOnly);
    return SUCCESS;
  }

  public void setNode(String node) {
    this.node = node;
  }

  public void setQgroupOnly(boolean qgroupOnly) {
    this.qgroupOnly = qgroupOnly;
  }

  public List<QorgEntry> getQorgs() {
    return qorgs;
  }
}
