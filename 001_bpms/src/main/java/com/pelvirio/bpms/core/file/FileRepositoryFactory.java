/*
 * Chooses the storage backend from the type property. webdav in any letter case selects the WebDAV
 * repository, and any other value, including null, selects the local one.
 */
package com.pelvirio.bpms.core.file;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class FileRepositoryFactory {

	@Autowired
	@Qualifier("localFileRepository")
	private FileRepository localFileRepository;
	@Autowired
	@Qualifier("webDavFileRepository")
	private FileRepository webDavFileRepository;
	private String type;
	
	/**
	 * Registration with the manager runs on every call, before the chosen repository is returned.
	 */
	public FileRepository getInstance() {
		if(StringUtils.equalsIgnoreCase("webdav", type)) {
			webDavFileRepository.registerToFileRepositoryManager();
			return webDavFileRepository;
		}

		localFileRepository.registerToFileRepositoryManager();
		return localFileRepository;
	}
	
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
	}
	
}
