/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script;

/**
 * The script runner refused the user and password, or a connection it does not know.
 */
public class ScriptRunnerLoginException extends ScriptRunnerException {
	public ScriptRunnerLoginException(String message) {
		super(message);
	}
}
