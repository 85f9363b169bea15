/*
 * Tracks the version of the web application war deployed through TomcatTools and swaps in another
 * war from the app folder under the home directory. The constructor and setCurrentApp both read
 * the version from the war at Tomcat's current war path, so currentApp holds the qbpms.version
 * value found inside that archive rather than a file name. Console uses getAvailableApps to list
 * candidates and getAppVersion to label each one.
 */
package com.pelvirio.bpms.admin.app;

import com.pelvirio.bpms.admin.tomcat.TomcatTools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationTools {
	private static final Logger log = LoggerFactory.getLogger(ApplicationTools.class);
	/**
	 * Version string produced by getAppVersion; it can also be "unknown" or "(not exist)".
	 */
	private String currentApp;
	private TomcatTools tomcat;
	private String qbpmsHome;

	/**
	 * Overwrites the war at the current war path with the chosen file, removes any expanded
	 * directory for that path, then rereads the version from the copied war; if the copy or the
	 * delete throws, currentApp keeps its old value.
	 */
	public void setCurrentApp(File warFile) throws IOException {
		FileUtils.copyFile(warFile, new File(tomcat.getCurrentWarFilePath()));
		File appdir = new File(tomcat.getCurrentWarExpandedDirectoryPath());
		if (appdir.exists() || appdir.isDirectory()) {
			FileUtils.deleteDirectory(new File(tomcat.getCurrentWarExpandedDirectoryPath()));
		}
		currentApp = getAppVersion(tomcat.getCurrentWarFilePath());
	}

	private static final FilenameFilter appFilenameFilter = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(".war");
		}
	};

	public ApplicationTools(String qbpmsHome) throws IOException {
		this.qbpmsHome = qbpmsHome;
		tomcat = new TomcatTools(qbpmsHome);
		currentApp = getAppVersion(tomcat.getCurrentWarFilePath());
	}

	public String getCurrentApp() {
		return currentApp;
	}

	public boolean checkAppExist() {
		File file = new File(getAppFilename());
		return file.exists();
	}

	@Deprecated
	private void saveCurrentApp() throws IOException {
		File file = new File(getSavedAppFilename());
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		writer.write(currentApp);
		writer.close();
	}

	/**
	 * Returns null, not an empty array, when the app directory is missing or cannot be listed, so
	 * callers must check.
	 */
	public File[] getAvailableApps() {
		return new File(getAppDir()).listFiles(appFilenameFilter);
	}

	private String getLatestApp() {
		File latestFile = null;
		long latestModified = Long.MIN_VALUE;

		File[] files = new File(getAppDir()).listFiles(appFilenameFilter);
		log.info("  appdir: " + getAppDir());
		log.info("  appdirfile: " + new File(getAppDir()));
		log.info("  appdirfilelist: " + Arrays.toString(files));
		if (files == null) {
			log.info(" App file not found.");
			return null;
		}

		// Keeps the first file with the greatest modification time; later files with an equal time
		// do not replace it.
		for (File file : files) {
			if (latestModified < file.lastModified()) {
				latestModified = file.lastModified();
				latestFile = file;
			}
		}

		if (latestFile == null) {
			return null;
		}
		return latestFile.getName();
	}

	@Deprecated
	@SuppressWarnings("unused")
	private String getSavedApp() {
		File file = new File(getSavedAppFilename());
		if (!file.exists()) {
			return null;
		}
		BufferedReader bufreader = null;
		try {
			bufreader = new BufferedReader(new FileReader(file));
			// Only the first line is used; an empty file yields null.
			String line = bufreader.readLine();
			return line;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (bufreader != null)
					bufreader.close();
			} catch (IOException e) {
			}
		}
	}

	private String getSavedAppFilename() {
		return this.getWorkDir() + File.separator + "currentApp";
	}

	private String getWorkDir() {
		return qbpmsHome + File.separator + "work";
	}

	private String getAppDir() {
		return qbpmsHome + File.separator + "app";
	}

	public String getAppFilename() {
		return getAppDir() + File.separator + currentApp;
	}

	public static String getAppVersion(String warFilePath) {
		String version = "unknown";

		try {
			File file = new File(warFilePath);
			// A missing file is reported as "(not exist)", while a missing entry, a missing key or
			// a read error all give "unknown".
			if (!file.exists()) {
				return "(not exist)";
			}

			// Scans every line of the packaged properties file; pos >= 1 skips lines with no key,
			// and if the key repeats the last value wins, e.g. "qbpms.version = abc" yields "abc".
			try (JarFile warFile = new JarFile(warFilePath)) {
				ZipEntry entry = warFile.getEntry("WEB-INF/classes/qbpms.properties");
				if (entry == null) {
					return version;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(warFile.getInputStream(entry)));
				String line;
				while ((line = reader.readLine()) != null) {
					int pos = line.indexOf('=');
					if (pos >= 1) {
						if (line.substring(0, pos).trim().equals("qbpms.version")) {
							version = line.substring(pos + 1).trim();
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return version;
	}
}
