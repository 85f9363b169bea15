/*
 * Unchecked wrapper for storage failures, so callers are not forced to catch I/O errors.
 */
package com.pelvirio.bpms.core.file;

import java.io.IOException;

public class FileRepositoryIOException extends RuntimeException {

	/**
	 * リポジトリのエラー
	 */
	public FileRepositoryIOException(IOException e) {
		super(e);
	}
	
	public FileRepositoryIOException(String msg) {
		super(msg);
	}
	
}
