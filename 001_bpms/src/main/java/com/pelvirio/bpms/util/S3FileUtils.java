/*
 * Copies with Commons IO. If the copy throws, it checks the destination once a second up to ten
 * times. It counts the copy as done once that file exists with the source's length, and otherwise
 * rethrows the copy's exception.
 */
package com.pelvirio.bpms.util;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * コピーが例外で失敗した場合、コピー先ファイルのサイズが一致するまで待機して確認するユーティリティです。
 */
public class S3FileUtils {

	private static final int MAX_RETRY = 10;
	private static final int RETRY_WAIT_MS = 1000;

	public static final Logger log = LoggerFactory.getLogger(S3FileUtils.class);

	public static void copyFile(File srcFile, File destFile) throws IOException {
		// The length is read before copying and is the target for the later check. A missing
		// source reads as 0.
		final long size = srcFile.length();
		log.info(String.format("copying file:'%s' -> '%s' size:%d", srcFile.getPath(), destFile.getPath(), size));
		try {
			org.apache.commons.io.FileUtils.copyFile(srcFile, destFile);
			return;
		} catch (IOException e) {
			//extra logging
			for (int i = 1; i <= MAX_RETRY; i++) {
				try {
					Thread.sleep(RETRY_WAIT_MS);
				} catch (InterruptedException e2) {
					//restore interrupt status and stop waiting
					Thread.currentThread().interrupt();
					// The copy's IOException is rethrown, not the interruption.
					throw e;
				}
				long destSize = destFile.length();
				log.info(String.format("dest file:'%s' exists?:%b length:%d attempt:%d", destFile.getPath(), destFile.exists(), destSize, i));
				// Only existence and length are compared, not content.
				if (destFile.exists() && destSize == size) {
					return;
				}
			}
			throw e;
		}
	}

}
