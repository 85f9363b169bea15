/*
 * Lists groups for the API in two ways: list pages through all groups matching a query, and self
 * collects the current user's groups plus every ancestor of each. Request parameters arrive
 * through the setters; list validates and normalizes them, then fills qgroups and count from the
 * service's SearchResult. Both methods write the same qgroups field, which starts as an empty
 * list.
 */
package com.pelvirio.bpms.userweb.api.user;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.PositiveInteger;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.api.user.QgroupEntry;
import com.pelvirio.bpms.api.user.QgroupSelfEntry;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.util.SearchResult;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.struts2.json.annotations.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(value = "api-user-qgroupListAction")
@Scope("request")
public class QgroupListAction extends ApiActionSupport {
  private static final Logger log = LoggerFactory.getLogger(QgroupListAction.class);

  @Autowired
  private QuserApiService quserApiService;
  @Autowired
  private EntryValidator entryValidator;
  // fields for input
  @PositiveInteger(message = "Validation")
  private String start = null;
  @PositiveInteger(message = "Validation")
  private String limit = null;
  private String query = "";
  // fields for output
  private List<QgroupEntry> qgroups = Lists.newArrayList();
  private long count;

  public QgroupListAction() {
  }

  public String list() throws ValidationException {
    entryValidator.validate(this);

    if (StringUtils.isNotBlank(query)) {
      // a query of the form "name" <address> is reduced to the unescaped name
      Pattern p = Pattern.compile("^\"((?:[^\"\\\\]|\\\\[\"\\\\])+)\" +<((?:[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*|))>$");
      Matcher m = p.matcher(query);
      if (m.matches()) {
        query = m.group(1).replaceAll("\\\\([\"\\\\])", "$1");
      }
    }

    // A missing start means offset 0, and a missing limit means a page of one entry. A start of "
    // " reaches here as null through setStart and so gives 0.
    int iStart = start==null ? 0 : Integer.parseInt(start);
    int iLimit = limit==null ? 1 : Integer.parseInt(limit);
    SearchResult<QgroupEntry> result = quserApiService.pageFindQgroups(iStart, iLimit, query);

    qgroups = result.getResults();
    count = result.getResultCount();

    return SUCCESS;
  }

  public String self() {
    for (Qgroup qgroup : getQuser().getQgroups()) {
      addQgroup(qgroup);

      // Walks up the parent chain until a group has no parent, adding each ancestor after its
      // child.
      while (qgroup.getParentQgroup() != null) {
        qgroup = qgroup.getParentQgroup();
        addQgroup(qgroup);
      }
    }
    return SUCCESS;
  }

  private void addQgroup(Qgroup qgroup) {
    QgroupSelfEntry entry = new QgroupSelfEntry(qgroup);
    // contains relies on QgroupSelfEntry's equals, so a parent shared by two of the user's groups
    // is added once only if those entries compare equal.
    if (!qgroups.contains(entry)) {
      qgroups.add(entry);
    }
  }

  @JSON(name = "qgroups")
  public List<QgroupEntry> getQgroups() {
    return qgroups;
  }

  public long getCount() {
    return count;
  }

  public void setQuery(String query) {
    // Null or whitespace becomes an empty string, so query is never null when list runs.
    this.query = StringUtils.stripToEmpty(query);
  }

  public void setStart(String start) {
    this.start = StringUtils.trimToNull(start);
  }

  public void setLimit(String limit) {
    this.limit = StringUtils.trimToNull(limit);
  }
}
