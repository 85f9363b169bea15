/*
 * Links users of the process system to Yammer over OAuth 1.0a and posts messages to Yammer for
 * them. The consumer key and secret are stored as system metadata and cached in fields. Each
 * user's access token and secret are stored as that user's metadata. Linking takes calls in order:
 * getRequestToken, then send the user to getAuthorizationUrl, then getAccessToken with the request
 * token, its secret and the verifier the user brings back. The postMessage overloads then sign a
 * multipart POST to the messages API with the stored access token, and return false when
 * credentials are missing or the request raises a checked error.
 */
package com.pelvirio.bpms.yammer;

import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.Workitem;
import com.pelvirio.bpms.core.service.HttpClientFactoryBean;
import com.pelvirio.bpms.core.service.MetadataService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthServiceProvider;
import net.oauth.ParameterStyle;
import net.oauth.client.OAuthClient;
import net.oauth.client.httpclient4.HttpClient4;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("singleton")
public class YammerService {
    private static final Logger log = LoggerFactory.getLogger(YammerService.class);
    @Autowired
    private HttpClient httpClient;
    @Autowired
    private MetadataService metadataService;
    @Autowired
    private FileRepository fileRepository;

    /** Yammer's base URL: system property qbpms.yammer.url, default https://www.yammer.com. */
    private String yammerUrl = System.getProperty("qbpms.yammer.url", "https://www.yammer.com");

    /**
     * Field initializers run in order, so yammerUrl is already set when these three endpoint URLs
     * are built; changing the system property after construction has no effect on them.
     */
    private OAuthServiceProvider provider = new OAuthServiceProvider(
            yammerUrl + "/oauth/request_token",
            yammerUrl + "/oauth/authorize",
            yammerUrl + "/oauth/access_token"
            );

    /**
     * A null value means "not loaded yet", and the private getters fill it from system metadata on
     * first use; if metadata also yields null, the lookup repeats on every call.
     */
    private String consumerKey = null;
    private String consumerSecret = null;

    /**
     * A blank argument is ignored and leaves the stored value as it was, so key and secret can be
     * updated one at a time; each accepted value is both persisted and cached.
     */
    public void setOAuthConsumer(String consumerKey, String consumerSecret) {
        if (StringUtils.isNotBlank(consumerKey)) {
            this.metadataService.setSystemMetadata("yammer_oauth_consumer_key", consumerKey);
            this.consumerKey = consumerKey;
        }
        if (StringUtils.isNotBlank(consumerSecret)) {
            this.metadataService.setSystemMetadata("yammer_oauth_consumer_secret", consumerSecret);
            this.consumerSecret = consumerSecret;
        }
    }

    public boolean hasOAuthConsumer() {
        // Both parts must be non-blank; calling this may trigger the lazy metadata load of either
        // value.
        return StringUtils.isNotBlank(getConsumerKey()) && StringUtils.isNotBlank(getConsumerSecret());
    }

    public OAuthToken getRequestToken() throws IOException, OAuthException, URISyntaxException {
        // The consumer has an empty callback, and parameters go in the Authorization header rather
        // than the query or body; this uses its own HttpClient4, not the injected httpClient.
        OAuthConsumer consumer = new OAuthConsumer("", getConsumerKey(), getConsumerSecret(), provider);
        consumer.setProperty("parameterStyle", ParameterStyle.AUTHORIZATION_HEADER.name());

        OAuthAccessor accessor = new OAuthAccessor(consumer);

        OAuthClient client = new OAuthClient(new HttpClient4());
        client.getRequestToken(accessor, "POST");

        OAuthToken oauthToken = new OAuthToken();
        oauthToken.token = accessor.requestToken;
        oauthToken.tokenSecret = accessor.tokenSecret;

        return oauthToken;
    }

    /**
     * Yammer's page where the user allows the request token; it shows the verifier to take back to
     * getAccessToken.
     */
    public String getAuthorizationUrl(OAuthToken requestToken) {
        // Percent-encoding keeps reserved characters in the token from breaking the query string,
        // e.g. a token "a+b" is sent as "a%2Bb".
        return provider.userAuthorizationURL + "?oauth_token=" + OAuth.percentEncode(requestToken.token);
    }

    /**
     * Returns nothing. It exchanges the request token, secret and verifier and stores the
     * resulting access token and secret on the user; a failed exchange throws before any metadata
     * is written.
     */
    @Transactional
    public void getAccessToken(Quser quser, String token, String tokenSecret, String verifier) throws IOException, OAuthException, URISyntaxException {
        OAuthConsumer consumer = new OAuthConsumer("", getConsumerKey(), getConsumerSecret(), provider);
        consumer.setProperty("parameterStyle", ParameterStyle.AUTHORIZATION_HEADER.name());

        OAuthAccessor accessor = new OAuthAccessor(consumer);
        accessor.requestToken = token;
        accessor.tokenSecret = tokenSecret;

        OAuthClient client = new OAuthClient(new HttpClient4());
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("oauth_verifier", verifier);
        client.getAccessToken(accessor, "POST", paramMap.entrySet());

        // accessor.tokenSecret is read after the exchange, so it holds whatever secret the client
        // set from the access-token response, not the request secret passed in.
        this.metadataService.setQuserMetadata(quser, "yammer_oauth_token", accessor.accessToken);
        this.metadataService.setQuserMetadata(quser, "yammer_oauth_token_secret", accessor.tokenSecret);
    }

    /**
     * Removes both per-user keys together; afterwards hasAccessToken returns false for this user.
     */
    @Transactional
    public void deleteAccessToken(Quser quser) {
        this.metadataService.removeQuserMetadata(quser, "yammer_oauth_token");
        this.metadataService.removeQuserMetadata(quser, "yammer_oauth_token_secret");
    }

    public boolean hasAccessToken(Quser quser) {
        return StringUtils.isNotBlank(getToken(quser)) && StringUtils.isNotBlank(getTokenSecret(quser));
    }

    public boolean postMessage(Quser quser, String message) {
        // Without consumer credentials or a stored user token, no request is made and the caller
        // just gets false.
        if (!hasOAuthConsumer() || !hasAccessToken(quser)) return false;

        OAuthConsumer consumer = new OAuthConsumer("", getConsumerKey(), getConsumerSecret(), provider);
        consumer.setProperty("parameterStyle", ParameterStyle.AUTHORIZATION_HEADER.name());

        OAuthAccessor accessor = new OAuthAccessor(consumer);
        accessor.accessToken = getToken(quser);
        accessor.tokenSecret = getTokenSecret(quser);

        String url = yammerUrl + "/api/v1/messages/";

        try {
            HttpPost httpPost = new HttpPost(url);

            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("body", new StringBody(message, Charset.forName("UTF-8")));
            httpPost.setEntity(multipartEntity);

            // The signature covers only the method and URL (parameters are null), so the multipart
            // body does not enter the signature; the header is built per request, with a fresh
            // nonce and timestamp.
            httpPost.addHeader("Authorization", accessor.newRequestMessage("POST", url, null).getAuthorizationHeader(""));

            // The handler's result is discarded; success here means only that execute did not
            // throw.
            this.httpClient.execute(httpPost, new HttpClientFactoryBean.Utf8ResponseHandler());
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return false;
        } catch (OAuthException e) {
            log.error(e.getMessage(), e);
            return false;
        } catch (URISyntaxException e) {
            log.error(e.getMessage(), e);
            return false;
        }

        return true;
    }

    public boolean postMessage(Quser quser, Workitem wi) {
        StringBuilder stringBuilder = new StringBuilder();
        // Builds Japanese text saying the node of the process instance has finished, e.g. title
        // "Expense", node "Approve", model "Claims" gives "[Q] Expense の Approve が終了しました。
        // #Claims"; any null along these getter chains throws before posting.
        stringBuilder.append("[Q] ").append(wi.getProcessInstance().getTitle())
                .append(" の ").append(wi.getActivity().getNode().getName())
                .append(" が終了しました。")
                .append(" #").append(wi.getProcessInstance().getProcessModelInfo().getName());
        return postMessage(quser, stringBuilder.toString());
    }

    /**
     * Same signing and guard as the text-only overload, plus the stored file sent as the multipart
     * part "attachment1" with its content type and name; failures return false without logging.
     */
    public boolean postMessage(Quser quser, String message, Qfile qfile) {
        if (!hasOAuthConsumer() || !hasAccessToken(quser)) return false;

        OAuthConsumer consumer = new OAuthConsumer("", getConsumerKey(), getConsumerSecret(), provider);
        consumer.setProperty("parameterStyle", ParameterStyle.AUTHORIZATION_HEADER.name());

        OAuthAccessor accessor = new OAuthAccessor(consumer);
        accessor.accessToken = getToken(quser);
        accessor.tokenSecret = getTokenSecret(quser);

        String url = yammerUrl + "/api/v1/messages/";

        InputStream inputStream = null;
        try {
            HttpPost httpPost = new HttpPost(url);

            MultipartEntity multipartEntity = new MultipartEntity();
            multipartEntity.addPart("body", new StringBody(message, Charset.forName("UTF-8")));
            // The stream is opened inside the try so that the finally block closes it even when
            // building the entity, signing or sending fails.
            inputStream = this.fileRepository.getFile(qfile);
            multipartEntity.addPart("attachment1", new InputStreamBody(inputStream, qfile.getContentType(), qfile.getName()));
            httpPost.setEntity(multipartEntity);

            httpPost.addHeader("Authorization", accessor.newRequestMessage("POST", url, null).getAuthorizationHeader(""));

            this.httpClient.execute(httpPost, new HttpClientFactoryBean.Utf8ResponseHandler());
        } catch (ClientProtocolException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (OAuthException e) {
            return false;
        } catch (URISyntaxException e) {
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // A failed close is only logged at warn level and does not change the returned
                    // result.
                    log.warn(e.getMessage(), e);
                }
            }
        }

        return true;
    }

    /**
     * Lazily loads and caches the system key; later calls skip the metadata lookup once a non-null
     * value is held.
     */
    private String getConsumerKey() {
        if (this.consumerKey == null) {
            this.consumerKey = this.metadataService.getSystemMetadataString("yammer_oauth_consumer_key");
        }
        return this.consumerKey;
    }

    /**
     * Same lazy load and cache as getConsumerKey, for the secret.
     */
    private String getConsumerSecret() {
        if (this.consumerSecret == null) {
            this.consumerSecret = this.metadataService.getSystemMetadataString("yammer_oauth_consumer_secret");
        }
        return this.consumerSecret;
    }

    private String getToken(Quser quser) {
        // Per-user values are not cached and are read from metadata on every call, so postMessage
        // reads each one twice: once in the guard and once when filling the accessor.
        return this.metadataService.getQuserMetadataString(quser, "yammer_oauth_token");
    }

    private String getTokenSecret(Quser quser) {
        return this.metadataService.getQuserMetadataString(quser, "yammer_oauth_token_secret");
    }

    /**
     * Holds the request token and its secret from getRequestToken; the caller must keep both to
     * hand back to getAccessToken with the verifier.
     */
    public static class OAuthToken {
        public String token;
        public String tokenSecret;
    }
}
