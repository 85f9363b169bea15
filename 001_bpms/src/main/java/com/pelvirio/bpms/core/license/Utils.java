/*
 * Hex helpers for license keys: bytes to lowercase hex, hex wrapped into fixed-width lines, and
 * wrapped hex back to bytes.
 */
package com.pelvirio.bpms.core.license;

import java.io.ByteArrayOutputStream;

public class Utils {
	public static String byte2hex(byte[] bytes, int offset, int length) {
		StringBuilder builder = new StringBuilder();
		for (int i = offset; i < offset + length; i++) {
			// (b + 256) % 256 maps a signed byte into 0..255, so -1 becomes 255 and then "ff".
			String hex = Integer.toHexString((bytes[i] + 256) % 256);
			// Only 0..15 give a single digit, so 10 becomes "a" and is padded to "0a"; negative
			// bytes map to 128..255 and need no padding.
			if (bytes[i] >= 0 && bytes[i] < 16)
				builder.append('0');
			builder.append(hex);
		}
		return builder.toString();
	}

	public static String byte2hex(byte[] bytes) {
		return byte2hex(bytes, 0, bytes.length);
	}

	public static String byte2wrapedHex(byte[] bytes, int width) {
		if (width <= 0)
			throw new IllegalArgumentException("width must be positive number: "
					+ width);
		StringBuilder builder = new StringBuilder();
		// Each line holds width bytes, which is 2 × width characters, and ends with a newline; an
		// empty array gives an empty string.
		for (int i = 0; i < bytes.length; i += width) {
			builder.append(byte2hex(bytes, i, Math.min(width, bytes.length - i)));

			builder.append("\n");
		}
		return builder.toString();
	}

	public static byte[] wrapedHex2byte(String hex) {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();

		for (String line : hex.split("(\r\n|\n\r|\n|\r)")) {
			line = line.trim();
			if (line.length() == 0)
				continue;
			// Lines are checked one at a time, so a byte cannot span a line break.
			if (line.length() % 2 != 0)
				throw new IllegalArgumentException(String.format("line must have even characters: %s", new Object[]{line}));
			for (int j = 0; j < line.length(); j += 2) {
				// Upper- and lowercase hex digits are both accepted; any other character throws
				// NumberFormatException.
				bo.write(Integer.parseInt(line.substring(j, j + 2), 16));
			}
		}
		return bo.toByteArray();
	}
}
