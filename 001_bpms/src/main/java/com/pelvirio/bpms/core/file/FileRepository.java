/*
 * Storage contract for Qfile records and their bytes, plus file counting through FileCountable.
 * FileRepositoryImpl implements it over a FileStoreAdapter.
 */
package com.pelvirio.bpms.core.file;

import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;

import java.io.File;
import java.io.InputStream;
import java.util.List;

public interface FileRepository extends FileCountable {

	public Qfile addFile(
		Quser owner,
		Long processDataInstanceId,
		String fileName,
		String contentType,
		File file) throws FileRepositoryIOException, FileRepositoryLicenseEception;
	
	public InputStream getFile(Qfile qfile) throws FileRepositoryIOException;
	
	public Qfile copyFile(Qfile qfile, Quser owner, Long processDataInstanceId) 
			throws FileRepositoryIOException, FileRepositoryLicenseEception;
	
	public long getRealSize(Qfile qfile);
	
	public void removeFiles(List<Qfile> qfiles) throws FileRepositoryIOException;
	
	public void clean() throws FileRepositoryIOException;

	/**
	 * Links the repository's counter to the manager and enrolls it for recounts;
	 * FileRepositoryImpl swaps in a new counter here.
	 */
	public void registerToFileRepositoryManager();
	
}
