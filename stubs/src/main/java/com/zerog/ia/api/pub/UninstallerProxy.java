package com.zerog.ia.api.pub;

import java.util.Map;

/**
 * Stand-in for the installer's API: only the members this project calls.
 * Given to a custom code action while uninstalling: the installer's variables, read and written as
 * InstallerProxy does.
 */
public class UninstallerProxy {
	private final InstallerProxy variables;

	public UninstallerProxy(Map<String, Object> variables) {
		this.variables = new InstallerProxy(variables, null);
	}

	public String substitute(String text) {
		return variables.substitute(text);
	}

	public void setVariable(String name, Object value) {
		variables.setVariable(name, value);
	}
}
