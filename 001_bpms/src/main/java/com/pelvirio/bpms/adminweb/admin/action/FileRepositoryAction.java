/*
 * Admin page that shows how many files the repository holds, their total size and the license's
 * size limit; its EditionAccess annotation allows only the SaaS edition. view() reads the file
 * counter and the license limit once. It formats both byte counts with byteCountToDisplaySize and
 * leaves the strings for the view.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.file.FileRepositoryManager;
import com.pelvirio.bpms.core.service.LicenseService;
import com.pelvirio.bpms.userweb.filter.EditionInterceptor;
import com.pelvirio.bpms.web.ActionSupport;

import java.text.DecimalFormat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("admin-fileRepositoryAction")
@Scope("request")
@EditionInterceptor.EditionAccess(allow = QbpmConfiguration.Edition.SaaS)
public class FileRepositoryAction extends ActionSupport {

	@Autowired
	private FileRepositoryManager fileRepositoryManager;
	@Autowired
	private LicenseService licenseService;

	private int fileCount;
	private String totalSize;
	private String limitSize;

	public String view() {
		fileCount = fileRepositoryManager.getFileCounter().getCount();
		totalSize = byteCountToDisplaySize(fileRepositoryManager
				.getFileCounter().getSize());
		limitSize = byteCountToDisplaySize(licenseService
				.getFileRepositorySizeLimit());
		return SUCCESS;
	}

	/**
	 * Convert a file length return to a human-readable value. Valid input 0 -
	 * Long.MAX_VALUE.
	 * 
	 * Examples: <br/>
	 * 0 bytes <br/>
	 * 2 KB <br/>
	 * 5 MB<br/>
	 * 7.0 GB.<br/>
	 * 
	 * 
	 * @param size
	 * @return displaySize
	 */
	static public String byteCountToDisplaySize(long size) {
		String displaySize;
		// The thresholds are 2^30, 2^20 and 2^10 bytes, and only the GB case keeps a decimal. For
		// example, 1610612736 gives 1.5 GB, while 1610612 gives 1 MB and 1536 gives 1 KB because
		// the long divisions truncate. Negative input falls through to the bytes case.
		// DecimalFormat uses the default locale, so the decimal separator may be a comma.
		if (size >= 1024 * 1024 * 1024L) {
			DecimalFormat format = new DecimalFormat("0.0");
			displaySize = format.format((double) size / (1024L * 1024 * 1024))
					+ " GB";
		} else if (size >= 1024 * 1024L) {
			displaySize = (size / (1024 * 1024L)) + " MB";
		} else if (size >= 1024L) {
			displaySize = (size / 1024L) + " KB";
		} else {
			displaySize = size + " bytes";
		}
		return displaySize;
	}
	
	public int getFileCount() {
		return fileCount;
	}

	public String getTotalSize() {
		return totalSize;
	}

	public String getLimitSize() {
		return limitSize;
	}

}
