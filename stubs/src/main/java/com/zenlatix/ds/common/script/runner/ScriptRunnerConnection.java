/*
 * Stand-in for the script runner client API: only the members this project calls, written from its
 * callers (001_bpms dataspider/IntermediateEventMessageThrowDataSpiderServiceImpl and
 * DataSpiderEventException). It talks HTTP to com.pelvirio.bpms.stubs.dataspider.ScriptRunnerServer.
 */
package com.zenlatix.ds.common.script.runner;

import com.pelvirio.bpms.stubs.dataspider.ScriptRunnerWire;
import com.zenlatix.ds.common.script.Failure;
import com.zenlatix.ds.common.script.ScriptRunnerException;
import com.zenlatix.ds.common.script.ScriptRunnerLoginException;
import com.zenlatix.ds.common.script.ScriptRunnerOption;
import com.zenlatix.ds.common.script.ScriptRunnerParam;
import com.zenlatix.ds.common.script.ScriptRunnerResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A signed-in session on the server.
 */
public class ScriptRunnerConnection {
	private final String url;
	private final String session;

	ScriptRunnerConnection(String url, String session) {
		this.url = url;
		this.session = session;
	}

	/**
	 * Runs the script with the input. A script the server does not know gives a failed result.
	 */
	public ScriptRunnerResult execute(ScriptRunnerParam param) throws ScriptRunnerException, IOException {
		Map<String, Object> run = new LinkedHashMap<String, Object>();
		run.put("service", param.getScriptPK().getServiceName());
		run.put("script", param.getScriptPK().getScriptName());
		ScriptRunnerOption option = param.getOption();
		run.put("type", option.getType());
		run.put("logLevel", option.getLogLevel());
		run.put("enableXMLLog", String.valueOf(option.isEnableXMLLog()));
		run.put("enableTypeSwitch", String.valueOf(option.isEnableTypeSwitch()));
		String answer = post(url + "/execute", "X-Session", session,
				ScriptRunnerWire.encode(run) + "\n" + ScriptRunnerWire.encode(param.getInput()));
		BufferedReader reader = new BufferedReader(new StringReader(answer));
		Map<String, Object> status = ScriptRunnerWire.decode(reader);
		Map<String, Object> output = ScriptRunnerWire.decode(reader);
		String failure = (String) status.get("failure");
		return new ScriptRunnerResult(Integer.parseInt((String) status.get("exitStatus")), output,
				failure != null ? new Failure(failure, new ScriptRunnerException(failure)) : null);
	}

	/**
	 * Ends the session on the server.
	 */
	public void close() throws ScriptRunnerException, IOException {
		post(url + "/close", "X-Session", session, "");
	}

	/**
	 * POSTs the body with one request header and returns the answer. HTTP 401 becomes a
	 * ScriptRunnerLoginException, any other status but 200 a ScriptRunnerException, both with the
	 * server's message.
	 */
	static String post(String url, String header, String value, String body) throws ScriptRunnerException,
			IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty(header, value);
		OutputStream out = conn.getOutputStream();
		try {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
		int code = conn.getResponseCode();
		String answer = ScriptRunnerWire.read(code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn
				.getErrorStream());
		if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			throw new ScriptRunnerLoginException(answer);
		}
		if (code != HttpURLConnection.HTTP_OK) {
			throw new ScriptRunnerException(answer);
		}
		return answer;
	}
}
