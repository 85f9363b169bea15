package com.pelvirio.bpms.stubs.dataspider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.pelvirio.bpms.stubs.http.StandInHttp;

/**
 * Stand-in for the script runner's wire format, shared by the stand-in client
 * (com.zenlatix.ds.common.script.runner) and ScriptRunnerServer; written from this project's
 * callers. A map is one line per entry, "name TAB kind TAB value", ended by an empty line or the end
 * of the text. The name, string values and bytes are Base64 (UTF-8 for text); kinds: null, string,
 * decimal (BigDecimal), date (java.util.Date as milliseconds), bytes (byte[]).
 */
public class ScriptRunnerWire {
	public static String encode(Map<String, Object> map) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object v = e.getValue();
			sb.append(base64(e.getKey().getBytes(StandardCharsets.UTF_8))).append('\t');
			if (v == null) {
				sb.append("null\t");
			} else if (v instanceof String) {
				sb.append("string\t").append(base64(((String) v).getBytes(StandardCharsets.UTF_8)));
			} else if (v instanceof BigDecimal) {
				sb.append("decimal\t").append(v);
			} else if (v instanceof Date) {
				sb.append("date\t").append(((Date) v).getTime());
			} else if (v instanceof byte[]) {
				sb.append("bytes\t").append(base64((byte[]) v));
			} else {
				throw new IllegalArgumentException("value of " + e.getKey() + " has an unsupported type: " + v.getClass());
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	/** Reads one map: the lines up to the next empty line or the end. */
	public static Map<String, Object> decode(BufferedReader reader) throws IOException {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		String line;
		while ((line = reader.readLine()) != null && line.length() > 0) {
			String[] f = line.split("\t", -1);
			String name = new String(Base64.getDecoder().decode(f[0]), StandardCharsets.UTF_8);
			Object value = null;
			if (f[1].equals("string")) {
				value = new String(Base64.getDecoder().decode(f[2]), StandardCharsets.UTF_8);
			} else if (f[1].equals("decimal")) {
				value = new BigDecimal(f[2]);
			} else if (f[1].equals("date")) {
				value = new Date(Long.parseLong(f[2]));
			} else if (f[1].equals("bytes")) {
				value = Base64.getDecoder().decode(f[2]);
			}
			map.put(name, value);
		}
		return map;
	}

	/** Reads the stream to its end as UTF-8 text. */
	public static String read(InputStream in) throws IOException {
		return new String(StandInHttp.read(in), StandardCharsets.UTF_8);
	}

	private static String base64(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
