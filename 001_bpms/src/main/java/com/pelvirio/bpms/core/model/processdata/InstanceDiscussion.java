/*
 * Stores free-form discussion text in a string column and answers data rules about it. copyTo
 * returns false without touching the target, so this text is never carried over to another
 * instance.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.Constants;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.DataDiscussion;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Entity
@Table(name="process_data_instance_discuss")
public class InstanceDiscussion
  extends ProcessDataInstance<String, DataDiscussion>
{
  private static final Logger log = LoggerFactory.getLogger(InstanceDiscussion.class);
  @Column(length=Constants.DB_STRING_DISCUSSION_LENGTH)
  private String value = null;

  public String getValue() {
    return this.value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public boolean copyTo(ProcessDataInstance<String, DataDiscussion> target) {
    return false;
  }

  public boolean evaluate(DataRule dataRule)
  {
    if ((dataRule == null) || (dataRule.getOperator() == null)) {
      return false;
    }
    switch (dataRule.getOperator()) {
    case EXISTS:
      return exists();
    case NOTEXISTS:
      return !exists();
    case DISCUSSION_CONTAINS:
      // The match is a case-sensitive substring test. It applies only when the text counts as
      // existing and the rule has a value.
      return exists() && dataRule.getValue() != null && getValue().contains(dataRule.getValue());
    }
    return false;
  }

  private boolean exists() {
    String v = getValue();
    if (v == null) {
      return false;
    }
    // Text made only of newlines counts as absent: "\n\n" becomes "" and gives false. "\r\n"
    // leaves "\r" and counts as present.
    return StringUtils.isNotEmpty(v.replaceAll("\\n", ""));
  }
}
