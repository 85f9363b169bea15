/*
 * Serves a stored file by name as a stream result and answers conditional requests with a
 * not-modified outcome. get() looks up the record and compares its update time with
 * If-Modified-Since. Otherwise it fills inputStream, contentType and lastModified, which the
 * result reads through the getters. getWithStaticDefault() wraps get() and uses a static resource
 * instead when the record is missing.
 */
package com.pelvirio.bpms.userweb.user.action;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.model.DbFile;
import com.pelvirio.bpms.core.service.DbFileService;
import com.pelvirio.bpms.util.ResourceUtils;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;

import javax.activation.FileTypeMap;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("user-fileAction")
@Scope("request")
public class FileAction extends ActionSupport {

	private static final Logger log = LoggerFactory.getLogger(FileAction.class);

	@Autowired
	private DbFileService dbFileService;

	@Autowired
	private FileTypeMap mimeFileTypeMap;

	@Autowired
	private QbpmConfiguration qbpmConfiguration;

	private String name;

	private String contentType;

	private InputStream inputStream;

	private String lastModified;

	private String defaultFile;

	private String defaultContentType;

	public String get() {
		HttpServletRequest request = ServletActionContext.getRequest();
		String ifModifiedSince = request.getHeader("If-Modified-Since");

		// name must be set from the request before get() runs. A missing record returns notfound
		// and leaves the stream fields unset.
		DbFile file = dbFileService.get(name);
		if (file == null) {
			return "notfound";
		}

		// If-Modified-Since ヘッダが存在する場合はキャッシュを行う
		if (ifModifiedSince != null) {
			// If-Modified-Since ヘッダが不正な場合は無視する
			try {
				Date ifModifiedSinceDate;
				ifModifiedSinceDate = DateUtil.parseDate(ifModifiedSince);
				// クライアント側のキャッシュが最新である場合は notmodified を返す
				// (an HTTP date has whole seconds, so the update time is compared in seconds)
				if (file.getUpdateTime().getTime() / 1000 <= ifModifiedSinceDate.getTime() / 1000) {
					return "notmodified";
				}
			} catch (DateParseException e) {
			}
		}

		inputStream = new ByteArrayInputStream(file.getData());
		contentType = file.getContentType();
		if (contentType == null) {
			// When no type is stored, the type is looked up from the name, for example from a name
			// ending in .png.
			contentType = mimeFileTypeMap.getContentType(name);
		}

		// This is formatted as an HTTP date so a later request can send it back in
		// If-Modified-Since.
		setLastModified(DateUtil.formatDate(file.getUpdateTime()));

		return SUCCESS;
	}

	public String getWithStaticDefault() {
		String r = get();
		// Only notfound falls back to the default; notmodified and success pass through unchanged.
		// The fallback path leaves lastModified unset.
		if (r == "notfound") {
			try {
				inputStream = ResourceUtils.getInstance().readFileAsStream(defaultFile);
				contentType = defaultContentType;
				return SUCCESS;
			} catch (FileNotFoundException e) {
				log.error("default file not found: " + defaultFile, e);
				return "notfound";
			}
		}
		return r;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContentType() {
		return contentType;
	}

	public String getLastModified() {
		return lastModified;
	}

	public void setLastModified(String lastModified) {
		this.lastModified = lastModified;
	}

	public void setDefaultFile(String defaultFile) {
		this.defaultFile = defaultFile;
	}

	public void setDefaultContentType(String defaultContentType) {
		this.defaultContentType = defaultContentType;
	}

}
