/*
 * Manages an embedded H2 database under a home directory read from properties: it writes
 * zip-compressed SQL script backups, restores them and deletes database files. Paths and
 * credentials are resolved once in the constructor and shared by the instance methods. Backup and
 * restore both refuse non-embedded JDBC URLs. Restore first replays the script into a throwaway
 * database in the home's temp directory, and touches the live database only after that trial
 * succeeds.
 */
package com.pelvirio.bpms.admin.db;

import com.pelvirio.bpms.admin.app.PropertyNotFoundException;
import com.pelvirio.bpms.admin.app.PropertyUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.h2.tools.DeleteDbFiles;
import org.h2.tools.RunScript;
import org.h2.tools.Script;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class H2Tools {

	private static final Logger console = LoggerFactory.getLogger("management.console");
	private static final Logger log = LoggerFactory.getLogger(H2Tools.class);

	private static final String BACKUP_SUFFIX = ".zip";
	private static final String BACKUP_PREFIX = "backup";
	private static final String TEST_RESTORE_DB = "restoretest";

	private String qbpmsHome;
	private String dbDir;
	private String dbName = "qbpm";
	private String backupDir;
	private String url;
	private String username;
	private String password;

	/**
	 * Accepts the names getNewBackupFile produces, such as backup<yyyyMMdd>.zip and
	 * backup<yyyyMMdd>-2.zip, and also any other name that starts with "backup" and ends in
	 * ".zip".
	 */
	private static final FilenameFilter backupFilenameFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			if (name.startsWith(BACKUP_PREFIX) && name.endsWith(BACKUP_SUFFIX))
				return true;
			else
				return false;
		}
	};

	public H2Tools() throws PropertyNotFoundException {
		qbpmsHome = PropertyUtils.findProperty("qbpms.home", false);
		url = PropertyUtils.findProperty("qbpms.db.url", false);
		username = PropertyUtils.findProperty("qbpms.db.username", false);
		password = PropertyUtils.findProperty("qbpms.db.password", false);

		// Both directories hang off the home path: a home of /opt/q gives /opt/q/data/h2 and
		// /opt/q/backup/h2.
		dbDir = qbpmsHome + File.separator + "data" + File.separator + "h2";
		backupDir = qbpmsHome + File.separator + "backup" + File.separator + "h2";

		if(log.isInfoEnabled()) {
			log.info("qbpmsHome :" + qbpmsHome);
			log.info("url :" + url);
			log.info("username :" + username);
			log.info("password :" + "****");
			log.info("dbDir :" + dbDir);
			log.info("backupDir" + backupDir);
		}
	}

	/**
	 * Creates the backup directory if needed, then picks a name no existing file uses. It tries
	 * backup<yyyyMMdd>.zip first, then backup<yyyyMMdd>-1.zip, -2 and so on.
	 */
	private String getNewBackupFile() {
		File backupDirFile = new File(backupDir);
		if(!backupDirFile.isDirectory())
			backupDirFile.mkdirs();
		String prefix = backupDir + File.separator + BACKUP_PREFIX + new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
		String fileName = prefix + BACKUP_SUFFIX;
		int num = 0;
		while (new File(fileName).exists()) {
			fileName = prefix + "-" + (++num) + BACKUP_SUFFIX;
		}
		return fileName;
	}

	/**
	 * As with File.listFiles, this returns null rather than an empty array when the backup
	 * directory does not exist.
	 */
	public File[] listBackupFiles() {
		File file = new File(backupDir);
		return file.listFiles(backupFilenameFilter);
	}

	@Deprecated
	public String getServerUrl() {
		return null;
	}

	/**
	 * Connecting to an embedded H2 URL creates the database if it is absent. A missing driver
	 * class is rethrown as a RuntimeException.
	 */
	public static void createEmptyDb(String url, String username, String password) throws SQLException {
		try {
			Class.forName("org.h2.Driver");
			Connection conn = DriverManager.getConnection(url, username, password);
			conn.createStatement();
			conn.close();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public void restore(File file) throws SQLException, PropertyNotFoundException, FileNotFoundException {
		if (!file.canRead()) {
			throw new FileNotFoundException("backup file does not exist or cannot be read. file:" + file.toString());
		}
		if (!isEmbeddedUrl()) {
			throw new SQLException("JDBC Connection mode must be embedded mode. url=" + url);
		}

		// The trial restore goes into a separate database, so an unreadable or corrupt script
		// makes RunScript throw here, before the current database is deleted.
		String testDir = qbpmsHome + File.separator + "temp";
		try {
			String testUrl = "jdbc:h2:" + testDir.replace(File.separatorChar, '/') + File.separator + TEST_RESTORE_DB;
			System.out.println("creating test db...");
			createEmptyDb(testUrl, username, password);
			System.out.println("restoring test db...");
			RunScript.main("-url", testUrl, "-user", username, "-password", password, "-script", file.getAbsolutePath(), "-options", "compression", "zip");
			System.out.println("restore test db successful.");
		} finally {
			// The trial database is deleted whether or not the trial succeeded. An SQLException
			// from that deletion is discarded, so it cannot replace an exception from the trial.
			try {
				System.out.println("deleting test db...");
				remove(testDir, TEST_RESTORE_DB);
			} catch (SQLException e) {
			}
		}
		// The live database is removed, recreated empty and then filled from the same script that
		// passed the trial.
		console.info("removing current db...");
		remove(dbDir, dbName);
		console.info("creating new db...");
		createEmptyDb(url, username, password);
		console.info("restoring data...");
		RunScript.main("-url", url, "-user", username, "-password", password, "-script", file.getAbsolutePath(), "-options", "compression", "zip");
	}

	/**
	 * Writes the whole database as a zip-compressed SQL script and refuses to overwrite an
	 * existing file. Restore passes the same compression options to RunScript, so files written
	 * here can be read back there.
	 */
	public void backup(File file) throws IOException, SQLException {
		if (file.exists()) {
			throw new IOException("Already file Exists");
		}
		if (!isEmbeddedUrl()) {
			throw new SQLException("JDBC Connection mode must be embedded mode. url=" + url);
		}
		console.info("backup data...");
		Script.main("-url", url, "-user", username, "-password", password, "-script", file.getAbsolutePath(), "-options", "compression", "zip");
	}

	public static void remove(String dir, String name) throws SQLException {
		// The true argument runs DeleteDbFiles in quiet mode.
		DeleteDbFiles.execute(dir, name, true);
	}

	/**
	 * URL forms that do not open a local file database directly.
	 */
	private static final String[] notEmbeddedPrefix = {"jdbc:h2:mem:", "jdbc:h2:tcp:", "jdbc:h2:ssl:", "jdbc:h2:zip:"};

	private boolean isEmbeddedUrl() {
		if (!url.startsWith("jdbc:h2:")) {
			return false;
		}
		for (String prefix : notEmbeddedPrefix) {
			if (url.startsWith(prefix)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Loads the H2 driver and tries to connect as sa, with an empty password, to the URL from
	 * getServerUrl. A missing driver or any SQLException yields false.
	 */
	public boolean checkActive() {
		try {
			Class.forName("org.h2.Driver");
			Connection conn = DriverManager.getConnection(getServerUrl(), "sa", "");
			return true;
		} catch (SQLException e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
	}

}
