/*
 * Turns a process data file value into a JAXB-bindable list of entries that hold each file's name,
 * content type and Base64-encoded bytes, and turns such entries back into temporary files. The
 * converting constructor reads every file of the value through the file repository bean, encodes
 * it and adds an entry, logging and skipping any file it cannot read. After unmarshalling,
 * createTemporaryFiles decodes each entry into its own temporary file and fills three parallel
 * lists. The temporary-file getters return null until that method has run.
 */
package com.pelvirio.bpms.dataspider;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * a JAXB adapter class for {@link com.pelvirio.bpms.core.model.processdata.InstanceFile2}
 */
@XmlRootElement(name = "files")
@XmlAccessorType(XmlAccessType.NONE)
public class File2Adapter {
	private static final Logger log = LoggerFactory.getLogger(File2Adapter.class);

	/**
	 * With XmlAccessType.NONE only annotated members are bound, so each entry becomes a repeated
	 * file element under the files root and the temporary lists below are never marshalled.
	 */
	@XmlElement(name = "file")
	private List<FileEntry> files = new ArrayList<FileEntry>();

	/**
	 * Parallel to tempContentTypes and tempNames: index i of all three lists describes the same
	 * decoded entry.
	 */
	private List<File> tempFiles;

	private List<String> tempContentTypes;

	private List<String> tempNames;

	/** default constructor for JAXB parser */
	public File2Adapter() {
	}

	/**
	 * builds Base64 encoded entries from the files of the given InstanceFile2
	 */
	public File2Adapter(InstanceFile2 pdi) {
		// The repository is fetched from the application context before the null check, so a
		// context must be available even when the value is null.
		FileRepository fileRepository = QbpmConfiguration.getApplicationContext().getBean("fileRepository",
				FileRepository.class);
		// A null value leaves the entry list empty rather than failing.
		if (pdi.getValue() == null) {
			return;
		}
		for (Qfile qfile : pdi.getValue()) {
			InputStream in = fileRepository.getFile(qfile);
			try {
				// The whole file is read into memory and encoded as one string, so memory use
				// grows with file size.
				String base64text = Base64.encodeBase64String(IOUtils.toByteArray(in));
				FileEntry entry = new FileEntry(qfile.getName(), qfile.getContentType(), base64text);
				files.add(entry);
			} catch (IOException e) {
				// A file that cannot be read is skipped, so the list can hold fewer entries than
				// the value has files.
				log.error("File2 convert error " + qfile.getId() + ":" + qfile.getName(), e);
			} finally {
				// Runs on success and on failure, so each repository stream is closed once its
				// file has been handled.
				IOUtils.closeQuietly(in);
			}
		}
	}

	/**
	 * Replaces all three lists on each call, so calling it twice creates a second set of temporary
	 * files.
	 */
	public void createTemporaryFiles() {
		tempFiles = new ArrayList<File>();
		tempContentTypes = new ArrayList<String>();
		tempNames = new ArrayList<String>();
		for (FileEntry entry : files) {
			try {
				// The temporary file is created and added before the name and the type, and only
				// that call can throw, so a failing entry adds nothing to any list and the indexes
				// stay aligned.
				tempFiles.add(entry.createTemporaryFile());
				tempNames.add(entry.getName());
				tempContentTypes.add(entry.getContentType());
			} catch (IOException e) {
				log.error("File2 convert error " + entry.getName(), e);
			}
		}
	}

	/**
	 * @return the files
	 */
	public List<FileEntry> getFiles() {
		return files;
	}

	/**
	 * @param files
	 *            the files to set
	 */
	public void setFiles(List<FileEntry> files) {
		this.files = files;
	}

	/**
	 * @return the tempFiles
	 */
	public List<File> getTempFiles() {
		return tempFiles;
	}

	/**
	 * @return the tempContentTypes
	 */
	public List<String> getTempContentTypes() {
		return tempContentTypes;
	}

	/**
	 * @return the tempNames
	 */
	public List<String> getTempNames() {
		return tempNames;
	}

	/**
	 * One file as its name, its content type (bound as the content-type element) and its bytes as
	 * Base64 text.
	 */
	@XmlAccessorType(XmlAccessType.NONE)
	public static class FileEntry {
		@XmlElement
		private String name;

		@XmlElement(name = "content-type")
		private String contentType;

		@XmlElement
		private String data;

		public FileEntry() {
		}

		public FileEntry(String name, String contentType, String data) {
			this.name = name;
			this.contentType = contentType;
			this.data = data;
		}

		public File createTemporaryFile() throws IOException {
			// Creates a new, uniquely named file in the default temporary directory, so repeated
			// calls never overwrite each other.
			File file = File.createTempFile("fromDS", ".tmp");
			byte[] dataBytes = Base64.decodeBase64(data);
			FileUtils.writeByteArrayToFile(file, dataBytes);
			// The file is removed only when the JVM exits normally, so a caller that wants it gone
			// sooner has to delete it.
			file.deleteOnExit();
			return file;
		}

		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @param name
		 *            the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}

		/**
		 * @return the contentType
		 */
		public String getContentType() {
			return contentType;
		}

		/**
		 * @param contentType
		 *            the contentType to set
		 */
		public void setContentType(String contentType) {
			this.contentType = contentType;
		}

		/**
		 * @return the data
		 */
		public String getData() {
			return data;
		}

		/**
		 * @param data
		 *            the data to set
		 */
		public void setData(String data) {
			this.data = data;
		}
	}

}
