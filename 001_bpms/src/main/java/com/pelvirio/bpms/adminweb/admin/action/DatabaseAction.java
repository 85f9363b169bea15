/*
 * Admin action that backs up the H2 database and lists the backups, both in one directory built
 * from system properties. The constructor sets that directory. backup() and list() first require
 * the configured database type to be exactly H2 and otherwise throw AuthorityViolationException.
 * They then delegate to AdminQbpmContext and keep the result in a field that the view reads
 * through the getters.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.AdminQbpmContext;
import com.pelvirio.bpms.core.file.LocalFileStoreAdapter;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.File;
import java.util.Date;
import java.util.Properties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("admin-databaseAction")
@Scope("request")
public class DatabaseAction extends ActionSupport {

	@Autowired
	private AdminQbpmContext adminQbpmContext;

	private String backupFile;
	private File[] backupFiles;
	private static String backupDir;
	
	private DatabaseAction() {
		Properties props = System.getProperties();
		// The path is qbpms.home, then backup, then h2, joined with the platform file separator; a
		// home of /opt/q on Unix gives /opt/q/backup/h2. The field is static, so every
		// construction writes it again.
		backupDir =  props.getProperty("qbpms.home") + props.getProperty("file.separator") + "backup" + props.getProperty("file.separator") + "h2";
	}

	public String backup() throws Exception {
		if (!getQbpmConfiguration().getDatabaseType().equals("H2"))
			throw new AuthorityViolationException();

		// backupFile keeps whatever backupDatabase returns, for the result page.
		backupFile = adminQbpmContext.backupDatabase(backupDir);

		return SUCCESS;
	}

	public String list() {
		if (!getQbpmConfiguration().getDatabaseType().equals("H2"))
			throw new AuthorityViolationException();

		backupFiles = adminQbpmContext.listBackupFiles(backupDir);

		return SUCCESS;
	}

	/**
	 * Lets the view turn a millisecond count since the epoch into a Date.
	 */
	public Date toDate(long msec) {
		return new Date(msec);
	}
	
	// getter

	public String getBackupFile() {
		return backupFile;
	}

	public File[] getBackupFiles() {
		return backupFiles;
	}

	public String getBackupDir() {
		return backupDir;
	}

	public String getFileRepositoryDir() {
		return LocalFileStoreAdapter.getHome().getAbsolutePath();
	}
	
}
