/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script;

/**
 * The script runner refused a request or answered it with an error.
 */
public class ScriptRunnerException extends Exception {
	public ScriptRunnerException(String message) {
		super(message);
	}
}
