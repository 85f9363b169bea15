/*
 * Backend for stored bytes addressed by relative path. FileRepositoryImpl builds the paths, and
 * LocalFileStoreAdapter maps them under a home directory.
 */
package com.pelvirio.bpms.core.file;

import java.io.File;
import java.io.InputStream;

public interface FileStoreAdapter {

	public void putFile(String path, File file);

	public boolean canRead(String path);

	public InputStream getFile(String path) throws FileRepositoryIOException;

	public long getRealSize(String path);

	public void copyFile(String src, String dest);

	public void deleteFile(String path);

	public void deleteAll() throws FileRepositoryIOException;

}
