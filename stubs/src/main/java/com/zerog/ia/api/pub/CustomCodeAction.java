package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer's API: only the members this project calls.
 * A custom code action that the installer loads by name and calls while installing or uninstalling.
 */
public abstract class CustomCodeAction {
	public abstract void install(InstallerProxy ip) throws InstallException;

	public abstract void uninstall(UninstallerProxy up) throws InstallException;

	public abstract String getInstallStatusMessage();

	public abstract String getUninstallStatusMessage();
}
