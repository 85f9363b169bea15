/*
 * Runs the text-mode management console for the BPMS server. main first calls checkEnvironment,
 * which finds the home and config locations, layers default.properties and the config file into
 * the system properties, and resolves ${...} placeholders. init then builds the H2, Tomcat and
 * application helpers from qbpms.home. Command-line options can run a single backup or restore and
 * exit; otherwise menu loops over status display, command selection and the chosen action until
 * exit or end of input.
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
import java.util.Iterator;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Console {
	public static final String REVISION = "$Rev: 9631 $";
		
	private static final Logger log = LoggerFactory.getLogger(Console.class);
	/**
	 * User-facing messages go through this logger, while prompts are written straight to out.
	 */
	private static final Logger console = LoggerFactory.getLogger("management.console");
	private static PrintStream out = System.out;
	
	private Process h2Process = null;

	private H2Tools h2;
	private ApplicationTools app;
	private TomcatTools tomcat;
	
	/**
	 * A single reader over System.in is shared by every prompt, so input it has already buffered
	 * is not lost between reads.
	 */
	private BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
	private boolean tomcatActive;
	private boolean userwebActive;
	private boolean h2Active;
	/**
	 * Indexed by menu number (0-9); printMenu sets which commands are allowed on each pass.
	 */
	private boolean[] commandAvailable = new boolean[10];
	// QBPMS_HOME
	private String qbpmsHome;
	
	private String tomcatHome;
	
	/**
	 * Set by the -debug option; DebugLogger prints only while this is true.
	 */
	public static boolean debug = false;

	private Console() {
	}

	/**
	 * findProperty with nullable=false throws PropertyNotFoundException when qbpms.home is unset,
	 * so main fails before any command runs.
	 */
	private void init() throws Exception {
		qbpmsHome = PropertyUtils.findProperty("qbpms.home", false);
		h2 = new H2Tools();
		tomcat = new TomcatTools(qbpmsHome);
		app = new ApplicationTools(qbpmsHome);
	}

	
	private boolean checkConfiguration() {
		boolean propertiesSet = true;
		
		console.info("Check configuration ...");
		Iterator<Configuration.Entry> iterator = Configuration.propertyList.iterator();
		
		while (iterator.hasNext()) {
			Configuration.Entry entry = iterator.next();
			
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
			
			console.info(String.format("%25s: %s\n",
					propertyKey, isEmpty(value) ? " *** not configured ***" : value));
		}
		
		if (propertiesSet)
			console.info("OK.");
		else {
			console.info("WARNING: check your qbpms.config file");
			out.println("wait 5 seconds...");
			sleep(5);
		}
		
		return propertiesSet;
	}

	private static boolean isEmpty(final String str) {
		if(str == null || str.trim().length() == 0) return true;
		else return false;
	}
	
	private void menu() {
		int command;
		String line = null;
		boolean commandValid;		
		
	// Each pass refreshes the process states, so the status and allowed commands match the server
	// before every choice.
	menu: while (true) {
			updateStatus();
			
			printStatus();
			printMenu();

			commandValid = false;

			while (! commandValid) {
				commandValid = true;
				
				try {
					out.print("input command: ");
					line = reader.readLine();
					// End of input, such as a closed stdin, ends the console quietly.
					if (line == null) {
						return;
					}
					log.info("input command: " + line);
					command = Integer.parseInt(line);
					// A number outside 0-9 throws ArrayIndexOutOfBoundsException and non-numbers
					// throw NumberFormatException; the catch below treats both, like a disabled
					// command, as invalid and asks again.
					if (commandAvailable[command]){
						// ok
					} else {
						throw new IllegalArgumentException();
					}
				} catch (Exception e) {
					log.warn("Invalid command", e);
					console.info("Invalid command.");
					commandValid = false;
					continue;
				}

				switch(command){
				case 1:
					doRestore();
					break;

				case 2:
					doChangeApp();
					break;
					
				case 9:
					console.info("See you...");
					return;
					
				default:
					out.println("Invalid command.");
					commandValid = false;
					break;
				}
				
				// After an action, waiting for ENTER lets the output be read before the next
				// status screen is printed.
				prompt();
			}
		}	
	}

	/**
	 * Reads and discards one line; read errors are ignored.
	 */
	private void prompt() {
		out.print("(press ENTER)");
		String line;
		try {
			line = reader.readLine();
		} catch (IOException e1) {
			line = null;
		}		
	}

	/**
	 * Lists the wars in the app folder with their versions and installs the one picked by its
	 * 1-based number.
	 */
	private void doChangeApp() {
		// check application
		if (  tomcat.checkAppActive() ) {
			console.info("*** ERROR *** Stop application before changing application.");
			return;			
		}

		// print selection list
		int i;
		File files[] = app.getAvailableApps();
		if (files == null) files = new File[0];
		
		for (i = 0; i < files.length; i++) {
			console.info((i + 1) + ". " + 
					files[i].getName() + " - " + ApplicationTools.getAppVersion(files[i].getAbsolutePath()));
		}
		// select file :: the result is 'num'.
		int num = 0;
		out.print("select application file (empty = cancel): ");
		try {
			String line = reader.readLine();
			log.info("select application file: " + line);
        	// An empty line or end of input makes parseInt throw, which is how "empty = cancel"
        	// works; with 3 files, "4" or "0" also cancels.
        	num = Integer.parseInt( line );
        	if(! (1 <= num && num <= files.length) )
        		throw new IllegalArgumentException("selected number not exists");
        } catch (Exception e) {
        	console.info("cancelled.");
        	return;
        }
		// decrement
		num--;
		
		try {
			// install selected file as current application
			app.setCurrentApp(files[num]);
			console.info("change application to " + files[num].getName());
		} catch (IOException e) {
			console.info("", e);
			console.info("change failed.");
		}
	}
	
	
	/**
	 * Lists H2 backups and restores the one picked by number; refused while the application is
	 * active.
	 */
	private void doRestore() {
		// check tomcat
		if (  tomcat.checkAppActive() ) {
			console.info("*** ERROR *** Stop application before restoring database.");
			return;
		}

		// print selection list. get filename from h2
		File files[] = h2.listBackupFiles();
		
		
		if (files.length == 0) {
			console.info("No backup file exists.");
			return;
		}
		
		console.info("*** CAUTION *** Current application data will be deleted before restoring a backup file.");
		out.println();
		
		for(int i=0; i<files.length;i++)
			console.info( (i+1) + ". " + files[i].getName() );
		
		
		// select file
		int num = 0;
		out.print("select backup file (empty = cancel):");
		try {
			String line = reader.readLine();
			log.info("select application file: " + line);
        	num = Integer.parseInt( line );
        	if(! (1 <= num && num <= files.length) )
        		throw new IllegalArgumentException("selected number not exists");
        } catch (Exception e) {
        	console.info("restore cancelled.");
        	log.warn("Exception occured.", e);
        	return;
        }
		// decrement
		num--;
		
		// Same numbering as doChangeApp: with 5 backups, input "5" restores files[4].
		restoreFile(files[num]);
	}

	/**
	 * Shared by the menu and the -restore option; failures are reported, not thrown.
	 */
	private void restoreFile(File file) {
		console.info("start restoring from " + file.getName());
		try {
			h2.restore(file);
			console.info("restore succesful.");
		} catch (Exception e) {
			console.info("Exception occured.",e);
			console.info("restore failed.");
		}		
	}
	
	private void backupDatabase(File file) {
		console.info("start backup to " + file.getAbsolutePath());
		try {
			h2.backup(file);
			console.info("backup succesful.");
		} catch (Exception e) {
			console.info("Exception occured.",e);
			console.info("backup failed.");
		}				
	}

	/**
	 * Writes to <home>/backup/h2, creating the folder if needed, under a file name stamped with
	 * today's date.
	 */
	private void backupDatabase() {
		String backupDir;
		backupDir = qbpmsHome + File.separator  + "backup" + File.separator  + "h2";
		
		File backupDirFile = new File(backupDir);
		
		// confirm backup dir existence
		if(! backupDirFile.isDirectory()){
			backupDirFile.mkdirs();
		}
		
		String prefix = backupDir + File.separator + "backup" +
			new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis()));
		
		// decide file name
		String fileName = prefix + ".zip";
		int num = 1;
		// Adds a counter until the name is free: if backup<yyyyMMdd>.zip and
		// backup<yyyyMMdd>-1.zip exist, the loop ends with -2, and num is then 3.
		while(new File(fileName).exists()){
			fileName = prefix + "-" + num + ".zip";
			num++;
		}
		
		backupDatabase(new File(fileName));
	}
	
	private static void printHeader() {
		// "$Rev: 9631 $" splits on spaces into "$Rev:", "9631", "$", so index 1 is the revision
		// number.
		String rev = REVISION.split(" ")[1];
		
		console.info("--------------------------------------------------");
		console.info("  Pelvirio BPMS Management Console (rev. "+rev+")");
		console.info("--------------------------------------------------");		
	}

	private void updateStatus() {
		tomcatActive = tomcat.checkTomcatActive();
		userwebActive = tomcat.checkAppActive();
		h2Active = h2.checkActive();
	}

	private void printStatus() {
		out.println();
		
		console.info("=== Pelvirio BPMS Server Status ====");
		console.info(" Application : " + app.getCurrentApp());
		console.info("      Tomcat : " + (tomcatActive ? "running" : "stop"));
		console.info("   QBPMS App : " + (userwebActive ? "running" : "stop"));
		out.println();
	}

	private void printMenu() {
		// all command is not available, initially
		Arrays.fill(commandAvailable, false);

		out.println("==== Pelvirio BPMS Console Menu ====");

		// Restore
		if (tomcatActive == false){
			out.println("1. Restore");
			commandAvailable[1] = true;
		} else {
			out.println("*. Restore (disabled while the application running)");
		}
		
		// change app
		if (tomcatActive == false){
			out.println("2. Change Application");
			commandAvailable[2] = true;
		} else {
			out.println("*. Change Application (disabled while the application running)");
		}

		// Exit
		out.println("9. Exit Console");
		commandAvailable[9] = true;

		out.println();
	}

	/**
	 * Returns early without an error if the thread is interrupted.
	 */
	public static void sleep(int sec) {
		try {
			Thread.sleep(sec * 1000);
		} catch (InterruptedException e) { }		
	}
	
	public static void main(String[] args) throws Exception {
		// check qbpms.config and qbpms.home,
		if( checkEnvironment() == false )
			return;
		
		Console consoleApp = new Console();
		
		consoleApp.init();
		
		int p = 0;
		
		// Options are read left to right and unknown arguments are skipped; -restore and -backup
		// act at once and exit, so anything after them is ignored.
		while (p < args.length)
		{
			if (args[p].equals("-debug")){
				// debug mode
				debug = true;
				p++;
			}
			else if (args[p].equals("-restore")) {
				p++;
				// restore file specified
				if (p >= args.length) {
					console.info("*** ERROR *** specify backup file to restore.");
					return;
				} else {
					String fileName = args[p];
					consoleApp.restoreFile(new File(fileName));
					return;
				}
			}
			else if (args[p].equals("-backup")) {
				p++;
				// backup file specified
				if (p >= args.length) {
					// default filename (with automatic numbering)
					consoleApp.backupDatabase();
					return;
				} else {
					String fileName = args[p];
					consoleApp.backupDatabase(new File(fileName));
					return;
				}
			}
			else {
				p++;
			}
		}
		
		// Reached only when no -restore or -backup option ended the run.
		consoleApp.menu();
	}

	// analyse environment variable.
	private static boolean checkEnvironment(){
		// Returns false when neither location is set or the properties cannot be read, and main
		// then exits before init.
		printHeader();
		
		String qbpmsConfig, qbpmsHome;
		
		qbpmsConfig = PropertyUtils.findProperty("QBPMS_CONFIG");
		qbpmsHome = PropertyUtils.findProperty("QBPMS_HOME");
		
		// Either variable is enough: the config defaults to <home>/qbpms.config, and home defaults
		// to the config file's parent folder.
		if (qbpmsConfig == null && qbpmsHome == null) {
			System.err.println("QBPMS_HOME or QBPMS_CONFIG must be set.");
			return false;
		}
		
		if (qbpmsConfig == null && qbpmsHome != null) {
			qbpmsConfig = qbpmsHome + File.separator + "qbpms.config";
		}
		
		File configFile = new File(qbpmsConfig);
		// Only a message here; an unreadable file later fails to open, which returns false.
		if (!configFile.isFile() || !configFile.canRead()) {
			System.err.println("Configuration file <" + qbpmsConfig
					+ "> is not exist or not readable.");
		}
		
		// build QBPMS_HOME value (if QBPMS_HOME is not exist)
		if (qbpmsHome == null) {
			// E.g. a QBPMS_CONFIG of /opt/bpms/qbpms.config gives a home of /opt/bpms.
			qbpmsHome = configFile.getParent();
		}

		console.info("QBPMS_HOME: " + qbpmsHome);
		console.info("QBPMS_CONFIG: " + qbpmsConfig);
		
		// read default properties ...
		//   (Note: Java system properties is loaded by default)
		Properties props = System.getProperties();
		// add 'qbpms.home' property
		props.setProperty("qbpms.home", qbpmsHome);
		
		try {
			// props is the live system Properties object, so qbpms.home and the entries from
			// default.properties go straight into the system properties.
			props.load( ClassLoader.getSystemResourceAsStream("default.properties") );
		} catch (IOException e1) {
			console.info("I/O Error occured while reading default.properties.");
			return false;
		}
		
		// read qbpms.config (priority over default.properties)
		props = new Properties(props);
		
		// The config file is loaded into a new Properties whose defaults are the system
		// properties, so its values win and unset keys fall back; System.setProperties then
		// installs this layered object.
		try (FileInputStream configIn = new FileInputStream( configFile)) {
			props.load( configIn);
			System.setProperties( props );
		} catch (FileNotFoundException e) {
			console.info("config file <" + configFile + "> not found.");
			return false;
		} catch (IOException e) {
			console.info("I/O Error occured while reading config file <" + configFile + ">.");
			return false;
		}
		
		// replace ${prop.name} to prop.name.value
		PropertyUtils.processPlaceholder(props);
		
		return true;
	}
}
