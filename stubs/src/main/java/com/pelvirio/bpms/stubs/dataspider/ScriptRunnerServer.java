package com.pelvirio.bpms.stubs.dataspider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import com.pelvirio.bpms.stubs.http.StandInHttp;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the script runner server: only what the stand-in client of
 * com.zenlatix.ds.common.script.runner asks of it, written from this project's callers.
 * Usage: ScriptRunnerServer [-ssl] PORT USER PASSWORD SERVICE/SCRIPT...
 * Listens on the loopback address; with -ssl it serves HTTPS with the key store named by the JSSE
 * properties javax.net.ssl.keyStore and javax.net.ssl.keyStorePassword.
 * POST /connect signs in with HTTP Basic USER:PASSWORD and answers a session id (401 otherwise);
 * /execute and /close need that id in the X-Session header (401 otherwise). /execute runs one of
 * the SERVICE/SCRIPT names given: exit status 0 and the input as the output; any other name gives
 * exit status 1 and the failure "script not found: SERVICE/SCRIPT". Bodies: ScriptRunnerWire.
 */
public class ScriptRunnerServer implements HttpHandler {
	private final String user;
	private final String password;
	private final Set<String> scripts;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();

	private ScriptRunnerServer(String user, String password, Set<String> scripts) {
		this.user = user;
		this.password = password;
		this.scripts = scripts;
	}

	public static void main(String[] args) throws Exception {
		int a = args.length > 0 && args[0].equals("-ssl") ? 1 : 0;
		if (args.length < a + 4) {
			System.out.println("usage: ScriptRunnerServer [-ssl] PORT USER PASSWORD SERVICE/SCRIPT...");
			return;
		}
		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[a]));
		HttpServer server;
		if (a == 1) {
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
			server = https;
		} else {
			server = HttpServer.create(address, 0);
		}
		Set<String> scripts = new HashSet<String>(Arrays.asList(args).subList(a + 3, args.length));
		server.createContext("/", new ScriptRunnerServer(args[a + 1], args[a + 2], scripts));
		server.start();
		System.out.println("script runner listening on " + server.getAddress() + (a == 1 ? " (https)" : "") + ", scripts " + scripts);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = ScriptRunnerWire.read(exchange.getRequestBody());
		String session = exchange.getRequestHeaders().getFirst("X-Session");
		int code = 200;
		String answer;
		if (path.equals("/connect")) {
			String expected = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				answer = UUID.randomUUID().toString();
				sessions.add(answer);
			} else {
				code = 401;
				answer = "login failed: wrong user or password";
			}
		} else if (session == null || !sessions.contains(session)) {
			code = 401;
			answer = "not connected";
		} else if (path.equals("/close")) {
			sessions.remove(session);
			answer = "";
		} else if (path.equals("/execute")) {
			BufferedReader reader = new BufferedReader(new StringReader(body));
			Map<String, Object> run = ScriptRunnerWire.decode(reader);
			Map<String, Object> input = ScriptRunnerWire.decode(reader);
			String script = run.get("service") + "/" + run.get("script");
			Map<String, Object> status = new LinkedHashMap<String, Object>();
			if (scripts.contains(script)) {
				status.put("exitStatus", "0");
				answer = ScriptRunnerWire.encode(status) + "\n" + ScriptRunnerWire.encode(input);
			} else {
				status.put("exitStatus", "1");
				status.put("failure", "script not found: " + script);
				answer = ScriptRunnerWire.encode(status);
			}
			System.out.println("execute " + run + " input " + input.keySet() + " -> exit status " + status.get("exitStatus"));
		} else {
			code = 404;
			answer = "unknown request: " + path;
		}
		StandInHttp.send(exchange, code, null, answer);
	}
}
