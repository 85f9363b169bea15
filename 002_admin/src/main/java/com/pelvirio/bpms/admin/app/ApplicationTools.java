/*
 * Installs and reports the web application a Tomcat instance runs, using war files kept under the
 * home directory's app folder. The constructor and setCurrentApp both read a version string out of
 * the current war through the static getAppVersion and keep it in currentApp, which getCurrentApp
 * and getAppFilename expose. TomcatTools supplies the locations of the installed war and its
 * expanded directory.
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
	 * Root directory that the app and work folder paths are built from; fixed at construction.
	 */
	private String qbpmsHome;
	/**
	 * Version string read from the installed war (or "unknown" or "(not exist)"), not a file name;
	 * refreshed by the constructor and by setCurrentApp.
	 */
	private String currentApp;

	private TomcatTools tomcat;
	
	/**
	 * Overwrites the war at Tomcat's current war path with the chosen file, removes the expanded
	 * copy of the previous war, then re-reads the version; an IOException from the copy leaves
	 * currentApp unchanged.
	 */
	public void setCurrentApp(File warFile) throws IOException {
		FileUtils.copyFile(warFile, new File(tomcat.getCurrentWarFilePath()));

		File appdir = new File(tomcat.getCurrentWarExpandedDirectoryPath());
		// Deleting the expanded directory keeps content unpacked from the previous war from
		// sitting beside the new war.
		if(appdir.exists() || appdir.isDirectory()){
			FileUtils.deleteDirectory(new File(tomcat.getCurrentWarExpandedDirectoryPath()));
		}
		
		// The version is read from the copied file, so currentApp describes what is now installed,
		// not just what was selected.
		this.currentApp = getAppVersion(tomcat.getCurrentWarFilePath());
	}

	// for filter in File.listFiles method
	private static final FilenameFilter appFilenameFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".war");
		}
	};
	
	
	/**
	 * The version is read at once, so getCurrentApp has a value right after construction, even
	 * when no war is installed yet.
	 */
	public ApplicationTools(String qbpmsHome) throws IOException {
		this.qbpmsHome = qbpmsHome;
		this.tomcat = new TomcatTools(qbpmsHome);

		/*
		 * set current app version
		 */
		currentApp = getAppVersion(tomcat.getCurrentWarFilePath());
	}
	
	public String getCurrentApp() {
		return currentApp;
	}

	public boolean checkAppExist() {
		File file = new File(getAppFilename());
		return file.exists();
	}
	
	/**
	 * @throws IOException
	 * @deprecated
	 */
	@Deprecated
	private void saveCurrentApp() throws IOException {
		File file = new File(getSavedAppFilename());
		
		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
		
		writer.write(currentApp);
		
		writer.close();
	}
	
	/**
	 * File.listFiles returns null when the app folder is missing or not a directory; callers must
	 * handle null, as Console.doChangeApp does.
	 */
	public File[] getAvailableApps() {
		return new File(getAppDir()).listFiles(appFilenameFilter);
	}	
	
	private String getLatestApp() {
		File latestFile = null;
		long latestModified = Long.MIN_VALUE;
		
		File[] files = new File(getAppDir()).listFiles(appFilenameFilter);
	
		log.info( "  appdir: " + getAppDir() );
		log.info( "  appdirfile: " + new File( getAppDir()) );
		log.info( "  appdirfilelist: " + Arrays.toString(files) );
		
		if (files == null) {
			log.info( " App file not found." ); 
			return null;
		}

		
		for (File file : files) {
			if (latestModified < file.lastModified()) {
				latestModified = file.lastModified();
				latestFile = file;
			}
		}

		if (latestFile == null)
			return null;
		else
			return latestFile.getName();
	}
	
	/**
	 * @deprecated
	 */
	@Deprecated
	private String getSavedApp() {
		File file = new File(getSavedAppFilename());
		if (file.exists() == false)
			return null;
		
		BufferedReader bufreader = null;
		try {		
			bufreader = new BufferedReader(new FileReader(file));
			String line = bufreader.readLine();
			return line;
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (bufreader != null) bufreader.close();
			} catch (IOException e1) {
				// ignore this exception
			}
		}
	}

	private String getSavedAppFilename() {
		return getWorkDir() + File.separator + "currentApp";
	}
	
	private String getWorkDir() {
		return qbpmsHome + File.separator + "work";
	}
	
	private String getAppDir() {
		return qbpmsHome + File.separator + "app";
	}

	/**
	 * Joins the app folder with the currentApp value as it stands, so checkAppExist tests
	 * <home>/app/<currentApp>.
	 */
	public String getAppFilename() {
		return getAppDir() + File.separator + currentApp;
	}	
	
	
	/**
	 * parse qbpms.properties in war file
	 */
	public static String getAppVersion(final String warFilePath) {
		// Stays "unknown" when an IOException is thrown; the exception is printed and not passed
		// on.
		String version = "unknown";
		
		try {
			File file = new File(warFilePath);
			if(file.exists()){
				JarFile warFile = new JarFile(warFilePath);
				ZipEntry entry = warFile.getEntry("WEB-INF/classes/qbpms.properties");
				BufferedReader reader = new BufferedReader(new InputStreamReader(warFile.getInputStream(entry)));
				String line;

				while ((line = reader.readLine()) != null) {

					int pos = line.indexOf('=');

					// skip the line whose key matches, otherwise take the value after '='
					if (pos >= 1
							&& line.substring(0, pos - 1).trim()
									.equals("qbpms.version")) {
						continue;
					}
					version = line.substring(pos + 1).trim();
				}
				warFile.close();
				
			}else{
				// A missing war yields "(not exist)" instead of throwing, which is what the status
				// screen then shows.
				version = "(not exist)";
			}
			
		} catch (IOException e) {
			// failure
			e.printStackTrace();
		}

		return version;
	}
}
