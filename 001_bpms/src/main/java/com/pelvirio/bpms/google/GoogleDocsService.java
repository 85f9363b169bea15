package com.pelvirio.bpms.google;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.client.docs.DocsService;
import com.google.gdata.data.PlainTextConstruct;
import com.google.gdata.data.docs.DocumentListEntry;
import com.google.gdata.util.ServiceException;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.springframework.stereotype.Component;

/**
 * Uploads files to the Google Docs of the user whose OAuth access token is given. System property
 * qbpms.google.docs.url (default https://docs.google.com) is the Documents List service's base URL.
 */
@Component
public class GoogleDocsService {
	static final String URL_PROPERTY = "qbpms.google.docs.url";

	static final String GOOGLE_URL = "https://docs.google.com";

	/**
	 * Uploads file as a document titled fileName and returns the link to the document.
	 *
	 * @param domain the Google Apps domain, the OAuth consumer key
	 * @param convert true to convert the file into a Google document (e.g. CSV into a spreadsheet)
	 */
	public String upload(String domain, String consumerSecret, String token, String tokenSecret, File file,
			String fileName, String mimeType, boolean convert) throws OAuthException, IOException, ServiceException {
		DocsService service = new DocsService(GoogleRequestFactory.APPLICATION_NAME);
		service.setRequestFactory(new GoogleRequestFactory(URL_PROPERTY, GOOGLE_URL));
		GoogleRequestFactory.setOAuthCredentials(service, domain, consumerSecret, token, tokenSecret);

		DocumentListEntry document = new DocumentListEntry();
		document.setTitle(new PlainTextConstruct(fileName));
		document.setFile(file, mimeType);
		String url = GOOGLE_URL + "/feeds/default/private/full" + (convert ? "" : "?convert=false");
		DocumentListEntry uploaded = service.insert(new URL(url), document);
		return uploaded.getDocumentLink().getHref();
	}
}
