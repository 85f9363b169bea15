/*
 * Turns a hex-encoded license key into typed settings. getObjectMap unwraps the hex text into
 * bytes with Utils and decrypts them with RsaCipher's public key. getStringMap then splits the
 * UTF-8 result into key/value pairs, and TypeConverter converts each value according to the suffix
 * of its key. Decryption and parse failures come out as InvalidLicenseFileException. A separate
 * check compares a hex hardware address with the machine's network interfaces.
 */
package com.pelvirio.bpms.core.license;

import java.io.UnsupportedEncodingException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CodeProcessor {
	
	/**
	 * Fixed to true, so hasHardwareAddress always scans the interfaces.
	 */
	private static final boolean checkHA;
	private static final Log log;
	static {
		checkHA = true;
		log = LogFactory.getLog(CodeProcessor.class);
	}

	public static Map<String, Object> getObjectMap(String keyHex)
			throws InvalidLicenseFileException {

		try {
			byte[] encrypted = Utils.wrapedHex2byte(keyHex);
			byte[] decrypted = new RsaCipher().decode(encrypted);

			// Reached both for empty input hex and for an empty decrypted payload, since decode
			// returns an empty array when given no bytes.
			if (decrypted.length == 0)
				throw new InvalidLicenseFileException("空のエクステンションキー");

			return TypeConverter.toObjectMap(CodeProcessor.getStringMap(new String(decrypted, "UTF-8")));

		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException();
		} catch (IllegalArgumentException e) {
			throw new InvalidLicenseFileException(e);
		} catch (ParseException e) {
			throw new InvalidLicenseFileException(e);
		}
	}

	public static Map<String, String> getStringMap(String keyString) {
		Map<String, String> map = new HashMap<String, String>();

		// These defaults survive only if the key text omits them; a later line with the same key
		// overwrites them.
		map.put("UserNum", "-1");
		map.put("CpuNum", "0");
		map.put("ValidDaysNum", "0");

		for (String line : keyString.split("(\r\n|\n\r|\n|\r)")) {
			if (line.trim().length() == 0)
				continue;
			int pos = line.indexOf(':');
			// Only the first colon splits, so a value may contain colons. "a:" fails because
			// nothing follows the colon, while "a: " passes and stores an empty value.
			if ((pos < 1) || (pos == line.length() - 1))
				throw new IllegalArgumentException("invalid license code");
			String key = line.substring(0, pos).trim();
			String value = line.substring(pos + 1).trim();

			if (key.length() == 0)
				throw new IllegalArgumentException("invalid license code");

			map.put(key, value);
		}
		return map;
	}

	private static boolean hasHardwareAddress(String macAddress) {
		if (!checkHA)
			return true;
		Enumeration<NetworkInterface> interfaces = null;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces.hasMoreElements()) {
				NetworkInterface nif = interfaces.nextElement();
				byte[] ha = nif.getHardwareAddress();
				// byte2hex yields lowercase hex with no separators, and equals is case-sensitive,
				// so macAddress must match that exact form.
				if (ha != null && macAddress.equals(Utils.byte2hex(ha))) {
					return true;
				}
			}
		} catch (SocketException ex) {
			log.error("ハードウェアアドレスの取得に失敗", ex);
			// Failing to list the interfaces counts as a match.
			return true;
		}
		return false;
	}
}
