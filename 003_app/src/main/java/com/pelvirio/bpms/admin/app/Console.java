/*
 * Runs a text menu for managing the server installation: restoring the H2 database from a backup
 * and switching the deployed web application war. main first calls checkEnvironment, which loads
 * default.properties and the config file into the system properties, and only then init, which
 * needs qbpms.home from them to build the H2, Tomcat and application helpers. The -restore and
 * -backup arguments perform one action and exit; otherwise menu loops, refreshing status from the
 * helpers, drawing the menu that decides which commands are accepted, and dispatching the choice.
 * Both menu actions refuse to run while the application is active.
 */
package com.pelvirio.bpms.admin.app;

import com.pelvirio.bpms.admin.db.H2Tools;
import com.pelvirio.bpms.admin.tomcat.TomcatTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Console {
	/**
	 * printHeader takes the second space-separated token, so "$Rev: 9631 $" is shown as rev. 9631.
	 */
	public static final String REVISION = "$Rev: 9631 $";
	private static final Logger log = LoggerFactory.getLogger(Console.class);
	private static final Logger console = LoggerFactory.getLogger("management.console");
	private static PrintStream out = System.out;

	private Process h2Process = null;

	private H2Tools h2;
	private ApplicationTools app;
	private TomcatTools tomcat;
	private BufferedReader reader;

	// status
	private boolean tomcatActive;
	/**
	 * Snapshots refreshed by updateStatus at the top of each menu iteration; printStatus and
	 * printMenu read them instead of querying the helpers again.
	 */
	private boolean userwebActive;
	private boolean h2Active;

	// menu options
	private boolean[] commandAvailable = new boolean[10]; // 0 to 9

	// qbpms home directory
	private String qbpmsHome;
	private String tomcatHome;

	public static boolean debug = false;

	private Console() {
		this.reader = new BufferedReader(new InputStreamReader(System.in));
	}

	/**
	 * Throws PropertyNotFoundException unless qbpms.home is set as a system property or
	 * environment variable, which checkEnvironment arranges beforehand.
	 */
	private void init() throws Exception {
		qbpmsHome = PropertyUtils.findProperty("qbpms.home", false);
		h2 = new H2Tools();
		tomcat = new TomcatTools(qbpmsHome);
		app = new ApplicationTools(qbpmsHome);

	}

	/**
	 * For each entry in Configuration.propertyList, an empty system property is replaced by the
	 * entry's default; the result is false if any entry has neither, after a five-second pause so
	 * the warning can be read.
	 */
	private boolean checkConfiguration() {
		boolean propertiesSet = true;
		console.info("Check configuration ...");

		for (Configuration.Entry entry : Configuration.propertyList) {
			String propertyKey = entry.getKey();
			String value = System.getProperty(propertyKey);
			if (isEmpty(value)) {
				value = entry.getDefaultValue();
				if (value == null) {
					propertiesSet = false;
				} else {
					System.setProperty(propertyKey, value);
				}
			}
			console.info(String.format("%25s: %s\n", propertyKey, isEmpty(value) ? " *** not configured ***" : value));
		}

		if (propertiesSet) {
			console.info("OK.");
		} else {
			console.info("WARNING: check your qbpms.config file");
			out.println("wait 5 seconds...");
			Console.sleep(5);
		}
		return propertiesSet;
	}

	private static boolean isEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * menu loop function
	 */
	private void menu() {

		for (;;)

		{
			updateStatus();
			printStatus();
			printMenu();
			String line = null;
			int command;
			boolean commandValid = false;

			// Asks again without redrawing the menu until a command is accepted; once one is
			// handled, commandValid stays true and the outer loop redraws status and menu.
			for (; !commandValid;) {
				commandValid = true;
				try {
					out.print("input command: ");
					line = this.reader.readLine();
					// End of input, e.g. a closed stdin, ends the console the same way as choosing
					// Exit.
					if (line == null) {
						return;
					}
					log.info("input command: " + line);
					// A non-number, a value outside 0 to 9 (array index error) or a command
					// printMenu did not enable all land in the catch below and re-prompt.
					command = Integer.parseInt(line);
					if (!commandAvailable[command]) {
						throw new IllegalArgumentException();
					}
				} catch (Exception e) {
					log.warn("Invalid command", e);
					console.info("Invalid command.");
					commandValid = false;
					continue;
				}

				switch (command) {
				case 1: // restore
					doRestore();
					break;
				case 2: // change application
					doChangeApp();
					break;
				case 9: // exit
					console.info("See you...");
					return;
				default:
					out.println("Invalid command.");
					commandValid = false;
				}
				// Waits for Enter so the action's output stays visible before the status is
				// redrawn.
				this.prompt();
			}
		}
	}

	private void prompt() {
		out.print("(press ENTER)");
		try {
			this.reader.readLine();
		} catch (IOException e) {
		}
	}

	private void doChangeApp() {
		if (tomcat.checkAppActive()) {
			console.info("*** ERROR *** Stop application before changing application.");
			return;
		}

		File[] files;
		files = app.getAvailableApps();
		if (files == null) {
			files = new File[0];
		}

		for (int i = 0; i < files.length; i++) {
			console.info((i + 1) + ". " + files[i].getName() + " - "
					+ ApplicationTools.getAppVersion(files[i].getAbsolutePath()));
		}

		int num = 0;

		out.print("select application file (empty = cancel): ");
		try {
			String line = this.reader.readLine();
			log.info("select application file: " + line);
			// Empty or non-numeric input makes parseInt throw, which is how an empty line cancels;
			// the choice is 1-based, so num-- below turns it into an array index.
			num = Integer.parseInt(line);
			if (num < 1 || num > files.length) {
				throw new IllegalArgumentException("selected number not exists");
			}
		} catch (Exception e) {
			console.info("cancelled.");
			return;
		}
		num--;
		try {
			app.setCurrentApp(files[num]);
			console.info("change application to " + files[num].getName());
		} catch (IOException e) {
			console.info("", e);
			console.info("change failed.");
		}
	}

	private void doRestore() {
		if (tomcat.checkAppActive()) {
			console.info("*** ERROR *** Stop application before restoring database.");
			return;
		}

		File[] files = h2.listBackupFiles();
		if (files == null || files.length == 0) {
			console.info("No backup file exists.");
			return;
		}

		console.info("*** CAUTION *** Current application data will be deleted before restoring a backup file.");
		out.println();

		for (int i = 0; i < files.length; i++) {
			console.info((i + 1) + ". " + files[i].getName());
		}

		int num = 0;

		out.print("select backup file (empty = cancel):");
		try {
			String line = this.reader.readLine();
			log.info("select application file: " + line);
			num = Integer.parseInt(line);
			if (num < 1 || num > files.length) {
				throw new IllegalArgumentException("selected number not exists");
			}
		} catch (Exception e) {
			console.info("restore cancelled.");
			log.warn("Exception occured.", e);
			return;
		}
		num--;
		restoreFile(files[num]);
	}

	/**
	 * Shared by the restore menu and the -restore argument; failures are reported, not rethrown,
	 * so the console keeps running.
	 */
	private void restoreFile(File file) {
		console.info("start restoring from " + file.getName());
		try {
			h2.restore(file);
			console.info("restore succesful.");
		} catch (Exception e) {
			console.info("Exception occured.", e);
			console.info("restore failed.");
		}
	}

	private void backupDatabase(File file) {
		console.info("start backup to " + file.getAbsolutePath());
		try {
			h2.backup(file);
			console.info("backup succesful.");
		} catch (Exception e) {
			console.info("Exception occured.", e);
			console.info("backup failed.");
		}
	}

	private void backupDatabase() {
		// Builds a dated name under backup/h2, adding -1, -2 and so on until a free name is found:
		// if backupYYYYMMDD.zip and backupYYYYMMDD-1.zip both exist, the loop settles on
		// backupYYYYMMDD-2.zip.
		String backupDir = qbpmsHome + File.separator + "backup" + File.separator + "h2";

		File backupDirFile = new File(backupDir);
		if (!backupDirFile.isDirectory()) {
			backupDirFile.mkdirs();
		}

		String prefix = backupDir + File.separator + "backup"
				+ new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
		String fileName = prefix + ".zip";
		int num = 1;

		while (new File(fileName).exists()) {
			fileName = prefix + "-" + num + ".zip";
			num++;
		}

		backupDatabase(new File(fileName));
	}

	private static void printHeader() {
		String rev = REVISION.split(" ")[1];
		console.info("--------------------------------------------------");
		console.info("  Pelvirio BPMS Management Console (rev. " + rev + ")");
		console.info("--------------------------------------------------");
	}

	private void updateStatus() {
		this.tomcatActive = this.tomcat.checkTomcatActive();
		this.userwebActive = this.tomcat.checkAppActive();
		this.h2Active = this.h2.checkActive();
	}

	private void printStatus() {
		out.println();
		console.info("=== Pelvirio BPMS Server Status ====");

		console.info(" Application : " + app.getCurrentApp());
		console.info("      Tomcat : " + (this.tomcatActive ? "running" : "stop"));
		console.info("   QBPMS App : " + (this.userwebActive ? "running" : "stop"));
		out.println();
	}

	/**
	 * Resets and refills commandAvailable on every draw, so the accepted commands always match
	 * what was printed; Restore and Change Application are offered only while Tomcat is stopped.
	 */
	private void printMenu() {
		Arrays.fill(commandAvailable, false);

		out.println("==== Pelvirio BPMS Console Menu ====");
		if (!this.tomcatActive) {
			out.println("1. Restore");
			commandAvailable[1] = true;
		} else {
			out.println("*. Restore (disabled while the application running)");
		}

		if (!this.tomcatActive) {
			out.println("2. Change Application");
			commandAvailable[2] = true;
		} else {
			out.println("*. Change Application (disabled while the application running)");
		}

		out.println("9. Exit Console");
		commandAvailable[9] = true;
		out.println();
	}

	public static void sleep(int sec) {
		try {
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e) {
		}
	}

	public static void main(String[] args) throws Exception {
		if (!checkEnvironment()) {
			return;
		}

		Console consoleApp = new Console();
		consoleApp.init();

		int pos = 0;
		// Arguments are read in order, so -debug only takes effect when it comes before -restore
		// or -backup, which perform their action and return; unknown arguments are skipped.
		while (pos < args.length) {
			if (args[pos].equals("-debug")) {
				debug = true;
				pos++;
				continue;
			}
			if (args[pos].equals("-restore")) {
				pos++;
				if (pos >= args.length) {
					console.info("*** ERROR *** specify backup file to restore.");
					return;
				}
				String fileName = args[pos];
				consoleApp.restoreFile(new File(fileName));
				return;
			}
			// -backup without a following file name writes a dated file under the home directory's
			// backup/h2 folder.
			if (args[pos].equals("-backup")) {
				pos++;
				if (pos >= args.length) {
					consoleApp.backupDatabase();
					return;
				}
				String fileName = args[pos];
				consoleApp.backupDatabase(new File(fileName));
				return;
			}
			// skip unknown argument
			pos++;
		}
		consoleApp.menu();
	}

	private static boolean checkEnvironment() {
		Console.printHeader();
		String qbpmsConfig = PropertyUtils.findProperty("QBPMS_CONFIG");
		String qbpmsHome = PropertyUtils.findProperty("QBPMS_HOME");

		if (qbpmsConfig == null && qbpmsHome == null) {
			System.err.println("QBPMS_HOME or QBPMS_CONFIG must be set.");
			return false;
		}

		// Without QBPMS_CONFIG the config file defaults to qbpms.config inside QBPMS_HOME; without
		// QBPMS_HOME, the home becomes the config file's parent directory.
		if (qbpmsConfig == null && qbpmsHome != null) {
			qbpmsConfig = qbpmsHome + File.separator + "qbpms.config";
		}

		File configFile = new File(qbpmsConfig);
		// An unreadable file only prints a warning here; a missing one makes the FileInputStream
		// below fail and return false.
		if (!configFile.isFile() || !configFile.canRead()) {
			System.err.println("Configuration file <" + qbpmsConfig + "> is not exist or not readable.");
		}

		if (qbpmsHome == null) {
			qbpmsHome = configFile.getParent();
		}

		console.info("QBPMS_HOME: " + qbpmsHome);
		console.info("QBPMS_CONFIG: " + qbpmsConfig);

		// load properties
		Properties props = System.getProperties();
		props.setProperty("qbpms.home", qbpmsHome);
		try {
			props.load(ClassLoader.getSystemResourceAsStream("default.properties"));
		} catch (IOException e1) {
			console.info("I/O Error occured while reading default.properties.");
			return false;
		}
		// Layers the config file over the system properties and default.properties: its keys take
		// precedence, and lookups fall back to the wrapped set for anything it does not define.
		props = new Properties(props);
		try (FileInputStream configIn = new FileInputStream(configFile)) {
			props.load(configIn);
			System.setProperties(props);
		} catch (FileNotFoundException e) {
			console.info("config file <" + configFile + "> not found.");
			return false;
		} catch (IOException e) {
			console.info("I/O Error occured while reading config file <" + configFile + ">.");
			return false;
		}

		// Placeholders are expanded after the layers are combined, so config values can refer to
		// defaults and vice versa.
		PropertyUtils.processPlaceholder(props);

		return true;
	}
}
