/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script;

/**
 * How the script is run. The client sends the options with the run.
 */
public class ScriptRunnerOption {
	private String type;
	private String logLevel;
	private boolean enableXMLLog;
	private boolean enableTypeSwitch;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public boolean isEnableXMLLog() {
		return enableXMLLog;
	}

	public void setEnableXMLLog(boolean enableXMLLog) {
		this.enableXMLLog = enableXMLLog;
	}

	public boolean isEnableTypeSwitch() {
		return enableTypeSwitch;
	}

	public void setEnableTypeSwitch(boolean enableTypeSwitch) {
		this.enableTypeSwitch = enableTypeSwitch;
	}
}
