/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script;

/**
 * Names the script to run: a script of a service.
 */
public class ScriptPK {
	private final String serviceName;
	private final String scriptName;

	public ScriptPK(String serviceName, String scriptName) {
		this.serviceName = serviceName;
		this.scriptName = scriptName;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getScriptName() {
		return scriptName;
	}
}
