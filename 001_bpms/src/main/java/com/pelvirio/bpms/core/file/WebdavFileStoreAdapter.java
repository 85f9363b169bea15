/*
 * Stores, reads, copies and deletes files on a WebDAV server by building one HTTP or WebDAV method
 * per call and running it through executeMethod, which turns transport failures into
 * FileRepositoryIOException. Each caller then checks the response status itself. Every virtual
 * path maps to a URL through toRemotePath. canRead builds on getRealSize throwing for any non-200
 * reply.
 */
package com.pelvirio.bpms.core.file;

import java.io.File;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.jackrabbit.webdav.client.methods.CopyMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Every call opens its own HttpClient against the base URL of the qbpms.webdav.url setting (with its
 * trailing slash); no state is shared.
 */
@Component
public class WebdavFileStoreAdapter implements FileStoreAdapter {

	private static final Logger log = LoggerFactory.getLogger(WebdavFileStoreAdapter.class);
	
	/**
	 * Empty when the property is unset, in which case toRemotePath returns only the encoded path.
	 */
	@Value("${qbpms.webdav.url:}")
	private String webDavUrl;

	@Override
	public void putFile(String virtualPath, File realFile) {
		HttpClient client = new HttpClient();
		PutMethod method = new PutMethod(toRemotePath(virtualPath));
		// Sends the file body as a raw octet stream, whatever its real type.
		method.setRequestEntity(new FileRequestEntity(realFile, "application/octet-stream"));
		
		this.executeMethod(client, method);
		
		// Any status the PUT method does not count as success is logged and raised as an
		// exception.
		if (!method.succeeded()) {
			if (log.isWarnEnabled()) {
				log.warn(method.getStatusLine().toString());
			}
			throw new FileRepositoryIOException("failed to upload");
		}
	}

	@Override
	public InputStream getFile(String virtualPath) throws FileRepositoryIOException {
		HttpClient client = new HttpClient();
		GetMethod method = new GetMethod(toRemotePath(virtualPath));
		this.executeMethod(client, method);
		// Only an exact 200 counts. Anything else, such as 404, returns null rather than throwing,
		// so callers must check for null.
		if (method.getStatusCode() != HttpStatus.SC_OK) {
			if (log.isWarnEnabled()) {
				log.warn(method.getStatusLine().toString());
			}
			return null;
		}
		@SuppressWarnings("unused")
		Header[] headers = method.getResponseHeaders();
		try {
			// The stream reads from the still-open connection, which is not released here, so
			// closing it is up to the caller.
			return method.getResponseBodyAsStream();
		} catch (IOException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			throw new FileRepositoryIOException(e);
		}
	}

	@Override
	public long getRealSize(String virtualPath) {
		// GET のレスポンスの Content-Length をサイズとする
		HttpClient client = new HttpClient();
		GetMethod method = new GetMethod(toRemotePath(virtualPath));
		try {
			this.executeMethod(client, method);
			// Unlike getFile, a non-200 reply throws here, and canRead depends on that.
			if (method.getStatusCode() != HttpStatus.SC_OK) {
				if (log.isWarnEnabled()) {
					log.warn(method.getStatusLine().toString());
				}
				throw new FileRepositoryIOException("invalid responce: " + method.getStatusCode());
			}
			// If the reply carries no Content-Length header, this yields -1 rather than an error.
			return method.getResponseContentLength();
		} finally {
			// The body is not needed: the connection is closed instead of read to its end.
			method.abort();
			// Runs after abort, so the connection is returned even when the status check throws.
			method.releaseConnection();
		}
	}

	@Override
	public void copyFile(String srcVirtualPath, String destVirtualPath) {
		HttpClient client = new HttpClient();
		// destVirtualPath のファイルは上書きされる
		CopyMethod method = new CopyMethod(toRemotePath(srcVirtualPath),
				toRemotePath(destVirtualPath), true);
		this.executeMethod(client, method);
		if (!method.succeeded()) {
			if (log.isWarnEnabled()) {
				log.warn(method.getStatusLine().toString());
			}
			throw new FileRepositoryIOException("failed to upload");
		}
	}

	@Override
	public void deleteFile(String virtualPath) {
		HttpClient client = new HttpClient();
		DeleteMethod method = new DeleteMethod(toRemotePath(virtualPath));
		this.executeMethod(client, method);
		// A failed delete, for example a 404 for a file already gone, is only logged.
		if (!method.succeeded()) {
			if (log.isInfoEnabled()) {
				log.info(method.getStatusLine().toString());
			}
			// not error
		}
	}

	@Override
	public void deleteAll() throws FileRepositoryIOException {
		HttpClient client = new HttpClient();
		// Removes the whole base collection and then recreates it empty with MKCOL. Both statuses
		// are only logged, so just a transport failure makes this throw.
		DeleteMethod method = new DeleteMethod(webDavUrl);
		this.executeMethod(client, method);
		if (log.isInfoEnabled()) {
			log.info(method.getStatusLine().toString());
		}
		MkColMethod method2 = new MkColMethod(webDavUrl);
		this.executeMethod(client, method2);
		if (log.isInfoEnabled()) {
			log.info(method2.getStatusLine().toString());
		}
	}

	@Override
	public boolean canRead(String virtualPath) {
		try {
			// Any non-200 reply or transport failure means unreadable. Each check issues a full
			// GET whose body is aborted unread.
			getRealSize(virtualPath);
			return true;
		} catch (FileRepositoryIOException e) {
			return false;
		}
	}
	
	/**
	 * putFile throws FileRepositoryIOException without declaring it, so it is unchecked and
	 * reaches callers without a throws clause.
	 */
	private void executeMethod(HttpClient client, HttpMethod method) {
		try {
			client.executeMethod(method);
		} catch (HttpException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			throw new FileRepositoryIOException(e);
		} catch (IOException e) {
			if (log.isWarnEnabled()) {
				log.warn(e.getMessage(), e);
			}
			throw new FileRepositoryIOException(e);
		}
	}
	
	/**
	 * URLEncoder also encodes slashes, so "a/b.txt" becomes "a%2Fb.txt". Each file is therefore
	 * one resource directly under the base collection, which is why the base URL needs its
	 * trailing slash.
	 */
	private String toRemotePath(String virtualPath) {
		try {
			return webDavUrl
					+ URLEncoder.encode(virtualPath, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// システム異常
			throw new IOError(e);
		}
	}

}
