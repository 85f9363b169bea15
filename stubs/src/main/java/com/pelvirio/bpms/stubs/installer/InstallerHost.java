package com.pelvirio.bpms.stubs.installer;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.InstallerResources;
import com.zerog.ia.api.pub.UninstallerProxy;

/**
 * Stand-in for the installer program: only its part in calling this project's custom code actions.
 * Usage: InstallerHost install|uninstall ACTION_CLASS [NAME=value]... [-vm JAVA_VM]...
 * Gives the action the variables and the Java VM list from the command line, calls its install() or
 * uninstall(), then prints each variable the action set as NAME=value and the VM list if the action
 * replaced it.
 */
public class InstallerHost {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.out.println("usage: InstallerHost install|uninstall ACTION_CLASS [NAME=value]... [-vm JAVA_VM]...");
			return;
		}
		Map<String, Object> given = new HashMap<String, Object>();
		Vector<String> vmList = new Vector<String>();
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("-vm") && i + 1 < args.length) {
				vmList.add(args[++i]);
			} else {
				int eq = args[i].indexOf('=');
				given.put(args[i].substring(0, eq), args[i].substring(eq + 1));
			}
		}
		Map<String, Object> variables = new HashMap<String, Object>(given);
		InstallerResources resources = new InstallerResources(vmList);
		CustomCodeAction action = (CustomCodeAction) Class.forName(args[1]).newInstance();
		if (args[0].equals("uninstall")) {
			action.uninstall(new UninstallerProxy(variables));
		} else {
			action.install(new InstallerProxy(variables, resources));
		}
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(variables).entrySet()) {
			if (!e.getValue().equals(given.get(e.getKey()))) {
				System.out.println(e.getKey() + "=" + e.getValue());
			}
		}
		if (resources.getJavaVMList() != vmList) {
			System.out.println("Java VM list: " + resources.getJavaVMList());
		}
	}
}
