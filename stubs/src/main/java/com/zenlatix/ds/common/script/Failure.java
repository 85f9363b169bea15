/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script;

/**
 * Why a script run failed. toString() gives the server's message.
 */
public class Failure {
	private final String message;
	private final Throwable cause;

	public Failure(String message, Throwable cause) {
		this.message = message;
		this.cause = cause;
	}

	public Throwable getCause() {
		return cause;
	}

	@Override
	public String toString() {
		return message;
	}
}
