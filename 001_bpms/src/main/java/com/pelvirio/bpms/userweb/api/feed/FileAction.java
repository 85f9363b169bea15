/*
 * Handles feed attachments over a request-scoped Struts2 action: upload stores a temporary file,
 * download and downloadThumbnail open a stream for a stored file, and delete removes a temporary
 * file by id. Struts2 binds the request parameters through the setters before the action method
 * runs. Each action method then fills feedFile and, for downloads, input. The getters for content
 * type, content disposition, input and file are read after the method returns, so they only give
 * values once feedFile has been set.
 */
package com.pelvirio.bpms.userweb.api.feed;

import com.pelvirio.bpms.core.dao.feed.FeedFileDao;
import com.pelvirio.bpms.core.model.feed.FeedFile;
import com.pelvirio.bpms.core.service.feed.FeedFileService;
import com.pelvirio.bpms.util.HttpHeaderUtils;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.interceptor.ServletRequestAware;
import org.apache.struts2.json.annotations.JSON;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-feed-fileAction")
@Scope("request")
public class FileAction extends ApiActionSupport implements ServletRequestAware {

	private static final Logger log = LoggerFactory.getLogger(FileAction.class);

	@Autowired
	private FeedFileService feedFileService;

	@Autowired
	private FeedFileDao feedFileDao;

	// parameters
	// uploading parameters. parameter names are defined in Struts2
	private File file;
	private String fileFileName;
	private String fileContentType;
	// downloading parameters
	private Long id;

	// responses
	// uploading responses
	private FeedFile feedFile;
	// downloading response
	private InputStream input;

	/**
	 * Injected through ServletRequestAware; getContentDisposition reads the browser's user-agent
	 * header from it.
	 */
	private HttpServletRequest request;

	public String upload() {
		// The service receives the uploaded temporary file together with the client's original
		// name and content type, and the FeedFile it returns is sent back as JSON under "file".
		feedFile = feedFileService.putTemporaryFile(file, fileFileName, fileContentType);
		return "success";
	}

	public String download() {
		// Finds the record by the bound id; the stream is then opened from that record, and its
		// name and type feed the response headers.
		feedFile = feedFileDao.findOrException(id);
		input = feedFileService.getFileStream(feedFile);
		return "success";
	}

	public String downloadThumbnail() throws IOException {
		feedFile = feedFileDao.findOrException(id);
		input = feedFileService.getThumbnailStream(feedFile);
		// Set after the thumbnail stream is obtained, so getContentType reports image/png rather
		// than the original file's own type.
		feedFile.setContentType("image/png");
		return "success";
	}

	public String delete() {
		// Only the id is used here and feedFile stays null, so both header getters return null for
		// this call.
		feedFileService.deleteTemporaryFile(id);
		return "success";
	}

	public String getContentDisposition() {
		if (feedFile != null) {
			// Builds the header from the user-agent, the locale and the stored file name.
			return HttpHeaderUtils.createContentDisposition(request.getHeader("user-agent"), getLocale(), feedFile.getName());
		} else {
			return null;
		}
	}

	public String getContentType() {
		if (feedFile != null) {
			return feedFile.getContentType();
		} else {
			return null;
		}
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setFileFileName(String fileFileName) {
		this.fileFileName = fileFileName;
	}

	public void setFileContentType(String fileContentType) {
		this.fileContentType = fileContentType;
	}

	/**
	 * Serialised under the JSON key "file" instead of the getter-derived "feedFile".
	 */
	@JSON(name = "file")
	public FeedFile getFeedFile() {
		return feedFile;
	}

	public InputStream getInput() {
		return input;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}
}
