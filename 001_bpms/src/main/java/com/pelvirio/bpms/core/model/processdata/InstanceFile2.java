/*
 * Stores a list of Qfile records as a string of space-separated ids and looks them up again
 * through a QfileDao taken from the application context. copyTo copies each file through the
 * FileRepository for the target instance. If a license or IO failure occurs, it removes the copies
 * already made and rethrows. evaluate answers existence and file-name rules against the resolved
 * list.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.file.FileRepositoryLicenseEception;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.flowcondition.DataRule;
import com.pelvirio.bpms.core.model.formdata.DataFile2;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name="process_data_instance_file2")
public class InstanceFile2
  extends ProcessDataInstance<List<Qfile>, DataFile2>
{
  private static final Log log = LogFactory.getLog(InstanceFile2.class);
  @Column(name="files", length=1000000)
  private String files = null;

  /**
   * A null column gives null, while a blank one gives an empty list. Otherwise the string is split
   * on whitespace. For example, "12 7 " yields ids 12 and 7, each looked up separately. A
   * non-numeric token is logged and skipped, and so is an id with no matching record.
   */
  public List<Qfile> getValue() { if (this.files == null)
      return null;
    List<Qfile> qfiles = new ArrayList<Qfile>();
    if (StringUtils.isNotBlank(this.files)) {
      QfileDao qfileDao = QbpmConfiguration.getApplicationContext().getBean(QfileDao.class);
      for (String fileId : StringUtils.split(this.files)) {
        try {
          Qfile qfile = qfileDao.find(new Long(fileId));
          if (qfile != null)
            qfiles.add(qfile);
        } catch (NumberFormatException e) {
          if (log.isWarnEnabled())
            log.warn(this.files, e);
        }
      }
    }
    return qfiles;
  }

  public void setValue(List<Qfile> value)
  {
    if (value == null) {
      this.files = null;
      return;
    }
    StringBuilder builder = new StringBuilder();
    for (Qfile qfile : value) {
      // Each id is followed by a space, so [12, 7] is stored as "12 7 ". An empty list is stored
      // as "", which reads back as an empty list, not null. Each Qfile must already have an id.
      builder.append(qfile.getId().longValue());
      builder.append(' ');
    }
    this.files = builder.toString();
  }

  public String getValueForMail() {
    List<Qfile> qfiles = getValue();
    if (CollectionUtils.isEmpty(qfiles)) {
      return "";
    }
    // File names are joined by commas with no spaces, for example "a.pdf,b.png".
    List<String> fileNames = Lists.transform(qfiles, new Function<Qfile, String>()
    {
      public String apply(Qfile qfile) {
        return qfile.getName();
      }
    });
    Joiner joiner = Joiner.on(",");
    return joiner.join(fileNames);
  }

  public boolean copyTo(ProcessDataInstance<List<Qfile>, DataFile2> target)
  {
    List<Qfile> qfiles = getValue();
    if (CollectionUtils.isEmpty(qfiles)) {
      return false;
    }
    FileRepository fileRepository = QbpmConfiguration.getApplicationContext().getBean("fileRepository", FileRepository.class);
    // The current user and the target instance's id are passed to every copyFile call.
    Quser quser = QbpmConfiguration.getCurrentQbpmContext().getQuser();
    List<Qfile> targets = new ArrayList<Qfile>();
    try {
      for (Qfile qfile : qfiles) {
        Qfile targetFile = fileRepository.copyFile(qfile, quser, target.getId());
        // A missing source file is logged and skipped, so the target can end up with fewer files
        // than the source.
        if (targetFile == null)
        {
          log.info("file not found. skip copying. : " + qfile.getPath());
        } else {
          targets.add(targetFile);
        }
      }
    } catch (FileRepositoryLicenseEception e) {
      // On either failure, the files already copied are deleted and the list is cleared before
      // rethrowing. The target's value is not changed.
      removeFiles(fileRepository, targets, e);
      throw e;
    } catch (FileRepositoryIOException e) {
      removeFiles(fileRepository, targets, e);
      throw e;
    }
    // The target receives only the copies that succeeded. The method returns true even when every
    // file was skipped and the list is empty.
    target.setValue(targets);
    return true;
  }

  /**
   * A failure while deleting is logged and swallowed, so the caller still sees the original copy
   * exception.
   */
  private void removeFiles(FileRepository fileRepository, List<Qfile> targets, Exception e) {
    try {
      fileRepository.removeFiles(targets);
    } catch (FileRepositoryIOException ie) {
      if (log.isInfoEnabled()) {
        log.info(ie.getMessage(), ie);
      }
    }
    targets.clear();
    if (log.isWarnEnabled())
      log.warn(e.getMessage(), e);
  }

  /**
   * The file list is resolved before the rule is checked, so DAO lookups happen even when the rule
   * is null.
   */
  public boolean evaluate(DataRule dataRule)
  {
    List<Qfile> qfiles = getValue();
    if ((dataRule == null) || (dataRule.getOperator() == null)) {
      return false;
    }
    switch (dataRule.getOperator()) {
    case EXISTS:
      return (qfiles != null) && (!qfiles.isEmpty());
    case NOTEXISTS:
      return (getValue() == null) || (qfiles.isEmpty());
    case FILE_NAMECONTAINS:
      if (qfiles == null)
        return false;
      for (Qfile qfile : qfiles) {
        // StringUtils.contains is null-safe: a null file name or rule value gives no match.
        if (StringUtils.contains(qfile.getName(), dataRule.getValue()))
          return true;
      }
    }
    return false;
  }
}
