/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script.runner;

/**
 * Entry point of the client: hands out connection factories.
 */
public class ScriptRunnerConnectionManager {
	private static final ScriptRunnerConnectionManager INSTANCE = new ScriptRunnerConnectionManager();

	public static ScriptRunnerConnectionManager getInstance() {
		return INSTANCE;
	}

	public ScriptRunnerConnectionFactory createConnectionFactory() {
		return new ScriptRunnerConnectionFactory();
	}
}
