/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script;

import java.util.Map;

/**
 * The answer to a script run: its exit status, its output, and the failure if the run failed.
 */
public class ScriptRunnerResult {
	private final int exitStatus;
	private final Map<String, Object> resultData;
	private final Failure failure;

	public ScriptRunnerResult(int exitStatus, Map<String, Object> resultData, Failure failure) {
		this.exitStatus = exitStatus;
		this.resultData = resultData;
		this.failure = failure;
	}

	public boolean isSucceeded() {
		return failure == null;
	}

	public int getExitStatus() {
		return exitStatus;
	}

	public Map<String, Object> getResultData() {
		return resultData;
	}

	public Failure getFailure() {
		return failure;
	}
}
