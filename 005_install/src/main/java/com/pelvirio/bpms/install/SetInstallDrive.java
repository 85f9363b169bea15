package com.pelvirio.bpms.install;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

public class SetInstallDrive extends CustomCodeAction {

	public void install(InstallerProxy ip) throws InstallException {
		String rootOfInstall;
		rootOfInstall = ip.substitute("$USER_INSTALL_DIR$");
		// The first character of this path becomes the drive letter, so C:\Program Files\App gives
		// C; an empty value makes substring throw StringIndexOutOfBoundsException.
		System.out.println("SetInstallDrive USER_INSTALL_DIR:" + rootOfInstall);
		// Get the root drive letter of the application install directory chosen by user 
		String currentDrive = rootOfInstall.substring(0, 1);
		System.out.println("SetInstallDrive USER_INSTALL_DRIVE_LETTER:" + currentDrive);
		// Set the $USER_INSTALL_DRIVE_LETTER$ variable
		ip.setVariable("$USER_INSTALL_DRIVE_LETTER$", currentDrive);	}
	/**
	 * Repeats the install step so the drive letter variable is also set while uninstalling.
	 */
	public void uninstall(UninstallerProxy up) throws InstallException {
		String rootOfInstall;
		rootOfInstall = up.substitute("$USER_INSTALL_DIR$");
		System.out.println("SetInstallDrive USER_INSTALL_DIR:" + rootOfInstall);
		// Get the root drive letter of the application install directory chosen by user 
		String currentDrive = rootOfInstall.substring(0, 1);
		System.out.println("SetInstallDrive USER_INSTALL_DRIVE_LETTER:" + currentDrive);
		// Set the $USER_INSTALL_DRIVE_LETTER$ variable
		up.setVariable("$USER_INSTALL_DRIVE_LETTER$", currentDrive);
	}
	/**
	 * Both status messages are the same text.
	 */
	public String getInstallStatusMessage() {
		return "Set Install Drive...";
	}
	public String getUninstallStatusMessage() {
		return "Set Install Drive...";
	}
}
