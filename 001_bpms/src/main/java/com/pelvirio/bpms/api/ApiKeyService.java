/*
 * Produces and checks API keys. A key is either the configured apiKey or the first KEY_LENGTH
 * characters derived from a SHA-512 digest of the system id followed by the salt values. checkKey
 * compares a caller's key with that result only when apiKeyRequired is set, while checkKeyForce
 * always compares. The system id comes from MetadataService on first use and is then cached for
 * the life of the instance.
 */
package com.pelvirio.bpms.api;

import com.pelvirio.bpms.core.service.MetadataService;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class ApiKeyService {
    
    public  static final int    KEY_LENGTH                 = 32;
    public  static final String MESSAGE_START              = "MessageStart";
    public  static final String INTERMEDIATE_MESSAGE_RECEIVE = "IntermediateMessageReceive";
    public  static final String WORKITEM                    = "Workitem";
    
    @Autowired
    private MetadataService metadataService;

    /**
     * Stays null until systemId() gets a non-null id from MetadataService; a null answer is asked
     * for again on the next call.
     */
    private String systemIdCache = null;
    private boolean apiKeyRequired;
    private String apiKey;

    /**
     * Passes no salt, so unless a key is configured the result depends on the system id alone.
     */
    public String getKeyIfRequired() {
        return apiKeyRequired? getKey(): null;
    }

    public String getKey(Object ... salt) {
        if (!StringUtils.isEmpty(apiKey)) {
            // a configured key takes precedence over the derived one
            return apiKey;
        }
        try {
            // the key is a hash of systemId and salt, cut to KEY_LENGTH characters
            StringBuilder builder = new StringBuilder();
            builder.append(systemId());
            for (Object item: salt) {
                builder.append(item.toString());
            }
            return hashString(builder.toString().getBytes("UTF-8"), KEY_LENGTH);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    // alphabet the hash bytes are mapped onto, digits and both letter cases
    private static String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"; 

    /**
     * Maps each digest byte, read as unsigned 0..255, to one alphabet character until length
     * characters are built; for example byte -1 becomes 255, and 255 % 62 = 7 picks '7'. SHA-512
     * gives 64 bytes, so any length up to 64 is reached. A missing algorithm yields an empty
     * string.
     */
    static String hashString(byte [] src, int length) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            byte [] hash = md.digest(src);
            StringBuilder res = new StringBuilder();
            for (int i = 0; i < hash.length && res.length() < length; i++) {
                res.append(chars.charAt(
                        ((hash[i] + 256) % 256) % chars.length()));
            }
            return res.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * When no key is required, any key passes, null included.
     */
    public boolean checkKey(String key, Object ... salt) {
        if (!apiKeyRequired) {
            return true;
        }
        return checkKeyForce(key, salt);
    }

    public boolean checkKeyForce(String key, Object ... salt) {
        return getKey(salt).equals(key);
    }

    /**
     * Synchronized so that concurrent callers do not race on the lazy fill of systemIdCache.
     */
    synchronized private String systemId() {
        if (systemIdCache  == null) {
            systemIdCache  = metadataService.getSystemId();
        }
        return systemIdCache;
    }

    public boolean isApiKeyRequired() {
        return apiKeyRequired;
    }

    public void setApiKeyRequired(boolean apiKeyRequired) {
        this.apiKeyRequired = apiKeyRequired;
    }
    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
