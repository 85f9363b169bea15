/*
 * Holds a file-type form value as a list of Qfile records, filled either by selecting existing
 * files by id or by uploading new files. setSelects resets state, then keeps only ids that parse
 * as numbers and resolve to files whose process data instance id equals this form's id, and
 * rewrites selects to those accepted ids. When preUpload is false and uploads are present,
 * getValue stores each upload through the file repository and replaces the selection with the new
 * records. preUpload also decides which request field name getFieldName reports.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.file.FileRepositoryLicenseEception;
import com.pelvirio.bpms.core.model.Qfile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.CollectionUtils;

@XmlRootElement(name = "form-data")
@XmlAccessorType(XmlAccessType.NONE)
public class DataFile2 extends FormData<List<Qfile>>{
	private String[] selects = null;
	private boolean preUpload = false;
	/**
	 * Current value, replaced as a whole by setSelects, setValue or the upload step in getValue.
	 */
	private List<Qfile> selectQfiles = null;
	/**
	 * Parallel to uploadFileName and uploadContentType: getValue pairs entry i of each, so both
	 * name lists need at least as many entries as this one.
	 */
	private List<File> upload = null;
	private List<String> uploadFileName = null;		
	private List<String> uploadContentType = null;
	/**
	 * The %d takes the process data definition number, so number 3 gives data[3].upload.
	 */
	static final String UPLOAD_FIELD_PATTERN = "data[%d].upload";

	public String[] getSelects() {
		return selects;
	}

	public void setSelects(String[] selects) {
		// reset also sets preUpload to false, so calling setPreUpload(true) before this method
		// loses that flag; a null argument leaves no selection.
		this.reset();
		if (selects == null) return;
		this.selectQfiles = new ArrayList<Qfile>();
		
		// only files that belong to this process data instance are accepted
		QfileDao qfileDao = QbpmConfiguration.getApplicationContext().getBean(QfileDao.class);
		for (String s : selects) {
			try {
				// Non-numeric ids throw NumberFormatException and are skipped below; missing files
				// and files of another instance are dropped silently. getId() must be set before
				// this call.
				Qfile qf = qfileDao.find(new Long(s));
				if (qf != null && qf.getProcessDataInstanceId().longValue() == this.getId().longValue()) {
					this.selectQfiles.add(qf);
				}
			} catch (NumberFormatException e) {
				// Number の形式でない時は、ここで Ignore
			}
		}
		// selects is rebuilt from the accepted files, so input {"5","x","7"} where only file 5
		// belongs here leaves selects as {"5"}.
		this.selects = new String[selectQfiles.size()];
		for (int i = 0; i < selectQfiles.size(); i++) {
			this.selects[i] =this.selectQfiles.get(i).getId().toString();  
		}
	}
	
	public void setUpload(List<File> upload) {
		this.upload = upload;
	}

	public void setUploadFileName(List<String> uploadFileName) {
		this.uploadFileName = uploadFileName;
	}

	public void setUploadContentType(List<String> uploadContentType) {
		this.uploadContentType = uploadContentType;
	}

	public void setPreUpload(boolean preUpload) {
		this.preUpload = preUpload;
	}

	@Override
	public void reset() {
		selects = null;
		selectQfiles = null;
		preUpload = false;
	}

	@Override
	public List<Qfile> getValue() throws FileRepositoryIOException, FileRepositoryLicenseEception {
		// Uploads are stored only outside pre-upload mode, and the created records replace any
		// earlier selection.
		if (!this.preUpload && CollectionUtils.isNotEmpty(this.upload)) {
			FileRepository fileRepository = QbpmConfiguration.getApplicationContext().getBean("fileRepository", FileRepository.class); 
			selectQfiles = new ArrayList<Qfile>();
			for (int i = 0; i < this.upload.size(); i++) {
				File aFile = this.upload.get(i);
				Qfile aQfile = fileRepository.addFile(null, this.getId(), this.uploadFileName.get(i),
						this.uploadContentType.get(i), aFile);
				selectQfiles.add(aQfile);
			}
			// Clearing the list lets a later getValue return the stored records without adding the
			// files again.
			this.upload.clear();
		}
		return this.selectQfiles;
	}

	@Override
	@XmlElementWrapper(name = "value")
	@XmlElementRef(type = Qfile.class)
	public List<Qfile> getValueForView() {
		return this.selectQfiles;
	}

	@Override
	public void setValue(List<Qfile> value) {
		this.selectQfiles = value;
	}

	@Override
	public String getFieldName() {
		if (this.preUpload) {
			return String.format("data[%d].selects", this.getProcessDataDefinitionNumber());
		} else {
			return String.format(UPLOAD_FIELD_PATTERN, this.getProcessDataDefinitionNumber());
		}
	}

	@Override
	protected boolean isEmpty() {
		// Pending uploads count as a value, so a form whose files are not yet stored is not empty.
		if (CollectionUtils.isEmpty(this.selectQfiles)
				&& CollectionUtils.isEmpty(this.upload)) {
			return true;
		}
		return false;
	}
}
