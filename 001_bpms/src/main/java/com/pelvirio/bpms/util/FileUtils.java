/*
 * Picks the largest 1024-based unit the count reaches and prints the quotient to one decimal,
 * rounding half up.
 */
package com.pelvirio.bpms.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Formats file sizes for display.
 */
public class FileUtils {

	private static final BigDecimal one_kilo = new BigDecimal(1024);
	private static final BigDecimal one_mega = new BigDecimal(1024 * 1024);
	private static final BigDecimal one_giga = new BigDecimal(1024 * 1024 * 1024);

	public static String toReadableSize(final long byteCount) {
		// Below 1024 nothing is divided: 1023 gives "1023 bytes".
		if (byteCount < one_kilo.longValue()) {
			return byteCount + " bytes";
		}
		if (byteCount < one_mega.longValue()) {
			// 1536 gives "1.5 KB". 1048575 gives "1024.0 KB" because it stays below one mega.
			return new BigDecimal(byteCount).divide(one_kilo, 1, RoundingMode.HALF_UP) + " KB";
		}
		if (byteCount < one_giga.longValue()) {
			return new BigDecimal(byteCount).divide(one_mega, 1, RoundingMode.HALF_UP) + " MB";
		}
		// Every count from one giga up, however large, stays in GB.
		return new BigDecimal(byteCount).divide(one_giga, 1, RoundingMode.HALF_UP) + " GB";
	}

}
