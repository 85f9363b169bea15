/*
 * Calls the main methods of StartUp, ShutDown and Management, and asserts on what they print to a
 * buffered System.out. One test checks the quoted command line each one builds, and the other
 * checks the message each one prints without arguments.
 */
package com.pelvirio.bpms.install.helper;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class LauncherTest {
	/**
	 * The original stream is saved when each test instance is created, so the restore after every
	 * test puts back the stream that was active before it.
	 */
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

	@Before
	public void captureOut() {
		System.setOut(new PrintStream(buf, true));
	}

	@After
	public void restoreOut() {
		System.setOut(out);
	}

	// Runtime.exec fails here unless a cmd.exe is on PATH: only the printed command line is checked
	@Test
	public void commandLeavesDriveUnquotedAndQuotesTheRest() throws Exception {
		// The install path arrives split at its space into two arguments.
		String[] home = {"C:\\Program", "Files\\QBPMS"};
		StartUp.main(home);
		ShutDown.main(home);
		Management.main(home);
		// The expected prefix leaves the drive unquoted, quotes the rest of the path, and then
		// appends \QBPMS before each batch file name.
		String prefix = "command:cmd.exe /c start  C:\"\\Program Files\\QBPMS\"\\QBPMS";
		assertTrue(buf.toString().contains(prefix + "startup.bat"));
		assertTrue(buf.toString().contains(prefix + "shutdown.bat"));
		assertTrue(buf.toString().contains(prefix + "management.bat"));
	}

	@Test
	public void noArgumentGivesMessage() throws Exception {
		StartUp.main(new String[0]);
		ShutDown.main(new String[0]);
		Management.main(new String[0]);
		assertTrue(buf.toString().contains("QBPMS cannot start because there are no arguments."));
		assertTrue(buf.toString().contains("QBPMS cannot stop because there are no arguments."));
		assertTrue(buf.toString().contains("QBPMS management cannot start because there are no arguments."));
	}
}
