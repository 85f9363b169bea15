package com.zerog.ia.api.pub;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the installer's API: only the members this project calls.
 * Given to a custom code action while installing: the installer's variables and its resources.
 */
public class InstallerProxy {
	private static final Pattern VARIABLE = Pattern.compile("\\$(\\w+)\\$");

	private final Map<String, Object> variables;
	private final InstallerResources resources;

	public InstallerProxy(Map<String, Object> variables, InstallerResources resources) {
		this.variables = variables;
		this.resources = resources;
	}

	/** Replaces each $NAME$ by the value of the variable NAME; an unknown variable gives "". */
	public String substitute(String text) {
		Matcher m = VARIABLE.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Object value = variables.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : ""));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The name is given with or without its enclosing $ signs: "$NAME$" and "NAME" set the same variable. */
	public void setVariable(String name, Object value) {
		variables.put(name.replace("$", ""), value);
	}

	/** Gives the installer's resources when asked for InstallerResources, else null. */
	public Object getService(Class<?> service) {
		return service.isInstance(resources) ? resources : null;
	}
}
