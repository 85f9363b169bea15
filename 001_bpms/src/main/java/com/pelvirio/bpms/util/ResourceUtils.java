package com.pelvirio.bpms.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Reads the application's resources (sql/, archive/, key/ and the static defaults) from the
 * classpath. A name is a path relative to the classpath root without a leading slash, such as
 * "sql/ja_JP/a.sql". The name is read as given: callers that want a locale, then its language,
 * then "root" try each candidate in turn and move on when FileNotFoundException is thrown.
 */
public class ResourceUtils {

	private static final ResourceUtils instance = new ResourceUtils();

	public static ResourceUtils getInstance() {
		return instance;
	}

	/**
	 * @throws FileNotFoundException when no resource has this name
	 */
	public InputStream readFileAsStream(String name) throws FileNotFoundException {
		InputStream input = getClassLoader().getResourceAsStream(name);
		if (input == null) {
			throw new FileNotFoundException(name);
		}
		return input;
	}

	/**
	 * The resource as a file. The classpath entry that holds it must be a directory, as
	 * WEB-INF/classes is in an unpacked web application.
	 * 
	 * @throws FileNotFoundException when no resource has this name
	 */
	public File readFile(String name) throws URISyntaxException, FileNotFoundException {
		URL url = getClassLoader().getResource(name);
		if (url == null) {
			throw new FileNotFoundException(name);
		}
		return new File(url.toURI());
	}

	/**
	 * The web application's class loader when called on one of its threads.
	 */
	private ClassLoader getClassLoader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return (loader != null) ? loader : ResourceUtils.class.getClassLoader();
	}
}
