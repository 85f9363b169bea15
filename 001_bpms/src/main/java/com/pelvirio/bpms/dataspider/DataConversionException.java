/*
 * Checked exception with the usual message, cause and no-argument constructors, thrown when a
 * value cannot be converted.
 */
package com.pelvirio.bpms.dataspider;

/**
 * エンジンからDataSpiderへデータを受け渡すときに発生した例外のラッパー
 * 
 */
public class DataConversionException extends Exception {
	public DataConversionException(String message, Throwable rootCause) {
		super(message, rootCause);
	}

	public DataConversionException(String message) {
		super(message);
	}

	public DataConversionException() {}
}
