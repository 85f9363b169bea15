/*
 * Pages through users for the API, optionally within one group. list validates the request fields,
 * reduces a "name" <address> query, converts start, limit and qgroupId, and stores the page in
 * qusers and the service's result count in count. The setters normalize raw parameters so that
 * blank start and limit values reach list as null and trigger defaults.
 */
package com.pelvirio.bpms.userweb.api.user;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.api.EntryValidator;
import com.pelvirio.bpms.api.PositiveInteger;
import com.pelvirio.bpms.api.PositiveLong;
import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.api.user.QuserApiService;
import com.pelvirio.bpms.api.user.QuserEntryView;
import com.pelvirio.bpms.core.exception.QgroupDoesNotExistException;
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

@Component(value = "api-user-quserListAction")
@Scope("request")
public class QuserListAction extends ApiActionSupport {
  private static final Logger log = LoggerFactory.getLogger(QuserListAction.class);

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
  /**
   * Annotated for the entry validator that list runs before Long.valueOf sees the value.
   */
  @PositiveLong(message = "InvalidQgroupId")
  private String qgroupId = null;
  // fields for output
  private List<QuserEntryView> qusers = Lists.newArrayList();
  private long count;

  public QuserListAction() {
  }

  public String list() throws ValidationException, QgroupDoesNotExistException {
    entryValidator.validate(this);

    if (StringUtils.isNotBlank(query)) {
      // a query of the form "name" <address> is reduced to the address
      Pattern p = Pattern.compile("^\"((?:[^\"\\\\]|\\\\[\"\\\\])+)\" +<([-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*@[-!#-'*+/-9=?A-Z^-~]+(?:\\.[-!#-'*+/-9=?A-Z^-~]+)*)>$");
      Matcher m = p.matcher(query);
      if (m.matches()) {
        query = m.group(2);
      }
    }

    // A missing start gives offset 0 and a missing limit gives a page of one entry; a missing
    // qgroupId stays null rather than becoming 0.
    int iStart = start==null ? 0 : Integer.parseInt(start);
    int iLimit = limit==null ? 1 : Integer.parseInt(limit);
    Long lQgroupId = qgroupId==null ? null : Long.valueOf(qgroupId);
    SearchResult<QuserEntryView> result = quserApiService.pageFindQusers(iStart,
            iLimit, query, lQgroupId);

    qusers = result.getResults();
    count = result.getResultCount();

    return SUCCESS;
  }

  @JSON(name = "qusers")
  public List<QuserEntryView> getQusers() {
    return qusers;
  }

  public long getCount() {
    return count;
  }

  public void setQuery(String query) {
    this.query = StringUtils.stripToEmpty(query);
  }

  public void setQgroupId(String qgroupId) {
    // Only an empty string becomes null. Whitespace such as " " is kept and goes on to validation,
    // unlike start and limit, which are trimmed.
    this.qgroupId = StringUtils.defaultIfEmpty(qgroupId, null);
  }

  public void setStart(String start) {
    this.start = StringUtils.trimToNull(start);
  }

  public void setLimit(String limit) {
    this.limit = StringUtils.trimToNull(limit);
  }
}
