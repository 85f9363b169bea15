/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script.runner;

import com.zenlatix.ds.common.script.ScriptRunnerException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Holds the connection settings and opens connections with them.
 */
public class ScriptRunnerConnectionFactory {
	private String host;
	private int port;
	private String user;
	private String password;
	private boolean sslEnabled;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSSLEnabled(boolean sslEnabled) {
		this.sslEnabled = sslEnabled;
	}

	/**
	 * Signs in to the server (HTTPS when SSL is enabled).
	 *
	 * @throws com.zenlatix.ds.common.script.ScriptRunnerLoginException if the server refuses the user
	 *             and password
	 * @throws IOException if the server cannot be reached
	 */
	public ScriptRunnerConnection newConnection() throws ScriptRunnerException, IOException {
		String url = (sslEnabled ? "https" : "http") + "://" + host + ":" + port;
		String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		String session = ScriptRunnerConnection.post(url + "/connect", "Authorization", "Basic " + credentials, "");
		return new ScriptRunnerConnection(url, session);
	}
}
