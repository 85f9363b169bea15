package com.zerog.ia.api.pub;

import java.util.Vector;

/**
 * Stand-in for the installer's API: only the members this project calls.
 * The installer's resources: the list of Java VMs it found.
 */
public class InstallerResources {
	private Vector javaVMList;

	public InstallerResources(Vector javaVMList) {
		this.javaVMList = javaVMList;
	}

	public Vector getJavaVMList() {
		return javaVMList;
	}

	public void setJavaVMList(Vector javaVMList) {
		this.javaVMList = javaVMList;
	}
}
