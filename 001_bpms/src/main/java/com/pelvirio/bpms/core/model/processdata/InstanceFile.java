/*
 * Stores one uploaded file as lazily fetched LOB bytes, with its file name and content type in
 * separate columns. getValue rebuilds an UploadFile from only the name and content type. copyTo
 * adds the raw bytes to that object before handing it to the target, so a copy includes the file
 * data.
 */
package com.pelvirio.bpms.core.model.processdata;

import com.pelvirio.bpms.core.model.formdata.DataFile;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Entity
@Table(name = "process_data_instance_file")
public class InstanceFile
  extends ProcessDataInstance<UploadFile, DataFile>
{
  private static final Log log = LogFactory.getLog(InstanceFile.class);
  /**
   * Lazy fetching means the byte content is loaded only when the field is accessed, not with every
   * row.
   */
  @Basic(fetch=FetchType.LAZY)
  @Column
  @Lob
  private byte[] value = null;
  @Column(name="file_name")
  private String fileName;
  @Column(name="content_type")
  private String contentType;
  
  public UploadFile getValue()
  {
    // A file counts as present only when both the name and the content type are set.
    if ((this.fileName == null) || (this.contentType == null)) {
      return null;
    }
    return new UploadFile(this.contentType, this.fileName);
  }
  
  public void setValue(UploadFile readFileItem)
  {
    // A null argument is ignored and leaves the current file in place, so this setter cannot clear
    // a stored file.
    if (readFileItem == null) {
      return;
    }
    this.value = readFileItem.getValue();
    this.fileName = readFileItem.getFileName();
    this.contentType = readFileItem.getContentType();
  }
  
  public InputStream getValueInputStream()
  {
    return new ByteArrayInputStream(this.value);
  }
  public byte[] getValueByteArray() {
    return this.value;
  }
  
  public String getValueForMail()
  {
    if ((this.fileName == null) || (this.contentType == null)) {
      return null;
    }
    // Mail text shows only the file name, never the content.
    return this.fileName;
  }
  
  public boolean copyTo(ProcessDataInstance<UploadFile, DataFile> target)
  {
    UploadFile uploadFile = getValue();
    if (uploadFile == null) {
      return false;
    }
    uploadFile.setValue(getValueByteArray());
    target.setValue(uploadFile);
    return true;
  }
}
