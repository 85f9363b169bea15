package com.pelvirio.bpms.stubs.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in helper shared by the HTTP stand-ins of this module (Google, Yammer, the SAML identity
 * provider): starting a server on the loopback address, reading a request's parameters and body,
 * answering it. Not modelled on any outside API.
 */
public class StandInHttp {
	/** A request as the stand-ins read it: its query and form parameters, and its body. */
	public static class Request {
		public final HttpExchange exchange;
		public final String method;
		public final String path;
		public final byte[] body;
		/** Query parameters, then form parameters of an application/x-www-form-urlencoded body. */
		public final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();

		Request(HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod();
			path = exchange.getRequestURI().getRawPath();
			body = read(exchange.getRequestBody());
			decode(exchange.getRequestURI().getRawQuery(), params);
			String type = header("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				decode(new String(body, StandardCharsets.UTF_8), params);
			}
		}

		/** The first value of a parameter, or null. */
		public String param(String name) {
			List<String> values = params.get(name);
			return values == null ? null : values.get(0);
		}

		public String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/** The URL the client asked for, without its query: http://HOST/path as the Host header names it. */
		public String url() {
			return base() + path;
		}

		/** http://HOST as the Host header names it. */
		public String base() {
			return "http://" + header("Host");
		}
	}

	/** One part of a multipart body: its headers (names in lower case) and content. */
	public static class Part {
		public final Map<String, String> headers = new LinkedHashMap<String, String>();
		public byte[] content;

		/** A parameter of the Content-Disposition header (name, filename), or null. */
		public String disposition(String parameter) {
			String value = headers.get("content-disposition");
			int at = value == null ? -1 : value.indexOf(parameter + "=\"");
			return at < 0 ? null : value.substring(at + parameter.length() + 2, value.indexOf('"', at + parameter.length() + 2));
		}
	}

	/** The parts of a multipart (form-data, related) body, split at the boundary its Content-Type names. */
	public static List<Part> parts(Request request) {
		String type = request.header("Content-Type");
		int at = type == null ? -1 : type.indexOf("boundary=");
		List<Part> parts = new ArrayList<Part>();
		if (at < 0) {
			return parts;
		}
		String boundary = type.substring(at + 9).split(";")[0].replace("\"", "").trim();
		String text = new String(request.body, StandardCharsets.ISO_8859_1);
		String[] pieces = text.split("(\r\n)?--" + Pattern.quote(boundary));
		for (int i = 1; i < pieces.length; i++) {
			if (pieces[i].startsWith("--")) {
				break;
			}
			int headerEnd = pieces[i].indexOf("\r\n\r\n");
			Part part = new Part();
			for (String line : pieces[i].substring(0, headerEnd).trim().split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					part.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}
			part.content = pieces[i].substring(headerEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
			parts.add(part);
		}
		return parts;
	}

	/** Handles one request; a stand-in answers it through {@link StandInHttp#send}. */
	public interface Handler {
		void handle(Request request) throws Exception;
	}

	/** Starts a server on the loopback address and port (0: any free port) that passes every request to handler. */
	public static HttpServer start(int port, final Handler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					handler.handle(new Request(exchange));
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain; charset=UTF-8", "stand-in failed: " + e);
				}
			}
		});
		server.start();
		return server;
	}

	public static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		send(exchange, code, contentType, body.getBytes(StandardCharsets.UTF_8));
	}

	public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		send(exchange, 302, null, new byte[0]);
	}

	/** A page: the title as its heading, then the body's HTML. */
	public static void page(HttpExchange exchange, int code, String title, String html) throws IOException {
		send(exchange, code, "text/html; charset=UTF-8", "<html><head><title>" + escape(title) + "</title></head><body><h1>"
				+ escape(title) + "</h1>" + html + "</body></html>");
	}

	/** Escapes text for XML and HTML, in content and in attribute values. */
	public static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	public static String urlEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds the parameters of a query or form body (name=value&amp;...) to params. */
	public static void decode(String query, Map<String, List<String>> params) throws UnsupportedEncodingException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			if (!params.containsKey(name)) {
				params.put(name, new ArrayList<String>());
			}
			params.get(name).add(value);
		}
	}

	public static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
