/*
 * Uploads a server-side temporary file, CSV by default and converted on import, to the user's
 * Google Docs and exposes the resulting document link. upload expects the session to hold, under
 * KEY_FILE_PATH, the path of a file made by the static createTempFile. It takes the Docs OAuth
 * token from the request and accepts only a file that matches the temp naming in the shared temp
 * directory. It sends the file with the domain and consumer secret from system metadata, then
 * deletes the file and clears the session key.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.util.ServiceException;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.MetadataService;
import com.pelvirio.bpms.google.GoogleDocsService;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.oauth.consumer.OAuthConsumerToken;

public class GoogleDocsAction extends ActionSupport implements ServletRequestAware {
    @Autowired private MetadataService metadataService;
    @Autowired private GoogleDocsService googleDocsService;
    private HttpServletRequest request;

    /**
     * Session key under which upload looks for the path of the file to send; being the class's
     * canonical name, it stays apart from keys other classes use.
     */
    public static final String KEY_FILE_PATH = GoogleDocsAction.class.getCanonicalName();
    private String fileName;
    private String mimeType = DocumentListEntry.MediaType.CSV.getMimeType();
    private boolean convert = true;
    private String googleAppsDomain;
    private String documentLink;

    public String upload() throws OAuthException, IOException, ServiceException {
        //get access token
        OAuthConsumerToken accessToken = null;
        // The first token whose resource id is the Docs feeds resource is used; a missing list or
        // no match ends in the exception below.
        @SuppressWarnings("unchecked")
        List<OAuthConsumerToken> accessTokens = (List<OAuthConsumerToken>)request.getAttribute("OAUTH_ACCESS_TOKENS");
        if (accessTokens != null) {
            for (OAuthConsumerToken candidate : accessTokens) {
                if (candidate.getResourceId().equals("https://docs.google.com/feeds/")) {
                    accessToken = candidate;
                    break;
                }
            }
        }

        if (accessToken == null) {
            throw new IllegalArgumentException("Access token for Google Apps not found.");
        }

        googleAppsDomain = metadataService.getSystemMetadataString("google_apps_domain");
        String consumerSecret = metadataService
            .getSystemMetadataString("google_apps_oauth_consumer_secret");

        // only accept temp files created by createTempFile
        String filePath = (String)getSession().get(KEY_FILE_PATH);
        File file = null;
        // The session value must start with the temp prefix and end with the temp suffix. The
        // resolved file's own name must do the same, and it must be an existing regular file.
        // Anything else leaves file null, which is refused as an authority violation.
        if (StringUtils.isNotBlank(filePath) && filePath.startsWith(TEMP_FILE_PREFIX) && filePath.endsWith(TEMP_FILE_SUFFIX)) {
            file = new File(dir, filePath);
            if (!file.getName().startsWith(TEMP_FILE_PREFIX) || !file.getName().endsWith(TEMP_FILE_SUFFIX) || !file.isFile()) {
                file = null;
            }
        }

        if (file == null) {
            throw new AuthorityViolationException();
        }

        // A blank name falls back to a CSV name, matching the default MIME type.
        if (StringUtils.isBlank(fileName)) {
            fileName = "upload.csv";
        }
        documentLink = googleDocsService.upload(googleAppsDomain, consumerSecret,
            accessToken.getValue(), accessToken.getSecret(), file, fileName, mimeType, convert);
        // Cleanup runs only after a successful upload; if the service call throws, the file and
        // the session entry stay in place.
        FileUtils.deleteQuietly(file);
        getSession().remove(KEY_FILE_PATH);
        return SUCCESS;
    }

    /**
     * Default temp directory of the JVM, found on the first createTempFile call and shared by all
     * instances of this action.
     */
    private static File dir = null;
    private static final String TEMP_FILE_SUFFIX = "_qbpms";
    private static final String TEMP_FILE_PREFIX = "googleDocs_";

    public static File createTempFile() throws IOException {
        if (dir == null) {
            // A throwaway temp file is created only to learn the temp directory, and it is marked
            // for deletion at JVM exit.
            File temp = File.createTempFile("test", "");
            dir = temp.getParentFile();
            temp.deleteOnExit();
        }
        // Names are googleDocs_ followed by a generated part and _qbpms, the pattern upload checks
        // for.
        return File.createTempFile(TEMP_FILE_PREFIX, TEMP_FILE_SUFFIX, dir);
    }

    public void setServletRequest(HttpServletRequest request) {
        this.request = request;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setConvert(boolean convert) {
        this.convert = convert;
    }

    public String getDocumentLink() {
        return documentLink;
    }

    public String getGoogleAppsDomain() {
        return googleAppsDomain;
    }
}
