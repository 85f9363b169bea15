/*
 * Stores file bytes on the local disk under the file directory of the qbpms.home system property.
 * Every path passes through toFile, which resolves it under that home and rejects any path that
 * would resolve outside it.
 */
package com.pelvirio.bpms.core.file;

import com.pelvirio.bpms.util.S3FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LocalFileStoreAdapter implements FileStoreAdapter {

	private static final Logger log = LoggerFactory.getLogger(LocalFileStoreAdapter.class);


	public static File getHome() {
		// If the property is unset, File treats the null parent as absent and the home becomes the
		// relative directory named file.
		String qbpmsHome = System.getProperty("qbpms.home");
		File home = new File(qbpmsHome, "file");
		return home;
	}


	@Override
	public void putFile(String path, File file) {
		copyFile(file, toFile(path));
	}


	@Override
	public InputStream getFile(String path) {
		File file = toFile(path);
		// Unreadable or missing files give null rather than an exception.
		if(!file.canRead()) {
			return null;
		}

		try {
			return new BufferedInputStream(new FileInputStream(file));
		} catch (FileNotFoundException e) {
			if(log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			throw new FileRepositoryIOException(e);
		}
	}


	@Override
	public long getRealSize(String path) {
		File file = toFile(path);
		// Throws for a missing path or a directory instead of returning zero.
		if (!file.exists() || !file.isFile()) {
			throw new FileRepositoryIOException("file not found or not a file :" + file.getPath());
		}

		return file.length();
	}


	@Override
	public void copyFile(String srcPath, String destPath) {
		copyFile(toFile(srcPath), toFile(destPath));
	}


	private void copyFile(File srcFile, File destFile) {
		if(!srcFile.exists()) {
			throw new FileRepositoryIOException(
				new StringBuilder()
					.append("src file does not exist: ")
					.append(srcFile.getAbsolutePath())
					.toString());
		}
		long length = srcFile.length();

		try {
			// Empty sources are written directly as an empty destination file; other lengths go
			// through S3FileUtils.
			if(length==0) {
				FileUtils.writeByteArrayToFile(destFile, new byte[0]);
			} else {
				S3FileUtils.copyFile(srcFile, destFile);
			}
		} catch (IOException e) {
			if(log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			throw new FileRepositoryIOException(e);
		}
	}


	@Override
	public void deleteFile(String path) {
		File file = toFile(path);
		// Missing files are ignored, with no exception.
		FileUtils.deleteQuietly(file);
	}


	@Override
	public void deleteAll() throws FileRepositoryIOException {
		try {
			// Deletes the contents of the home directory but keeps the directory itself.
			FileUtils.cleanDirectory(getHome());
		} catch (IOException e) {
			if(log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			throw new FileRepositoryIOException(e);
		}
	}

	@Override
	public boolean canRead(String path) {
		File file = toFile(path);
		return file.canRead();
	}

	private File toFile(String path) {
		File home = getHome();
		File file = new File(home, path);
		try {
			String homePath = home.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Canonical paths resolve .. and links, so ../conf escapes the home and throws. The
			// trailing separator stops a sibling such as file2 from passing as a prefix of file.
			if(!filePath.startsWith(homePath + File.separator)) {
				throw new FileRepositoryIOException("path is outside the file home: " + path);
			}
		} catch (IOException e) {
			throw new FileRepositoryIOException(e);
		}
		return file;
	}

}
