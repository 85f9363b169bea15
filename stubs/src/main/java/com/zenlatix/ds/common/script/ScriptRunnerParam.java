/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script;

import java.util.Map;

/**
 * One script run: the script, its options and its input (values: String, BigDecimal, Date, byte[]
 * or null).
 */
public class ScriptRunnerParam {
	private ScriptPK scriptPK;
	private ScriptRunnerOption option;
	private Map<String, Object> input;

	public ScriptPK getScriptPK() {
		return scriptPK;
	}

	public void setScriptPK(ScriptPK scriptPK) {
		this.scriptPK = scriptPK;
	}

	public ScriptRunnerOption getOption() {
		return option;
	}

	public void setOption(ScriptRunnerOption option) {
		this.option = option;
	}

	public Map<String, Object> getInput() {
		return input;
	}

	public void setInput(Map<String, Object> input) {
		this.input = input;
	}
}
