/*
 * Runs SetInstallDrive inside InstallerHost in install and then uninstall mode, and checks the
 * printed output for the drive variable.
 */
package com.pelvirio.bpms.install;

import static org.junit.Assert.assertTrue;

import com.pelvirio.bpms.stubs.installer.InstallerHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class SetInstallDriveTest {

	@Test
	public void setsDriveLetterOnInstallAndUninstall() throws Exception {
		assertTrue(run("install").contains("USER_INSTALL_DRIVE_LETTER=D"));
		assertTrue(run("uninstall").contains("USER_INSTALL_DRIVE_LETTER=D"));
	}

	private static String run(String mode) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			// With USER_INSTALL_DIR set to D:\QBPMS, both modes must report the drive letter D.
			InstallerHost.main(new String[] {mode, SetInstallDrive.class.getName(), "USER_INSTALL_DIR=D:\\QBPMS"});
		} finally {
			System.setOut(out);
		}
		return buf.toString();
	}
}
