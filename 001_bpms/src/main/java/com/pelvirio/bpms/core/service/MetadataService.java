/*
 * Stores and reads key/value settings through two DAOs, one for system-wide entries and one for
 * entries scoped to a Quser. Each setter looks up the current row by key and either persists a new
 * entity or merges the changed one, so callers need not know whether the key already exists.
 * Getters report a missing string as an empty string and a missing integer as null. The system ID
 * is created lazily on the first call, stored under a fixed key and returned unchanged afterwards.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.dao.QuserMetadataDao;
import com.pelvirio.bpms.core.dao.SystemMetadataDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.QuserMetadata;
import com.pelvirio.bpms.core.model.SystemMetadata;

import java.io.IOError;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * システム全体のメタデータとユーザごとのメタデータを管理するサービス
 */
@Component
@Scope("singleton")
public class MetadataService {
    
    private static final Logger log = LoggerFactory.getLogger(MetadataService.class);
    
    @Autowired
    private SystemMetadataDao systemMetadataDao;
    
    @Autowired
    private QuserMetadataDao quserMetadataDao;
    
    /**
     * An absent key and a value stored as an empty string return the same result, so callers
     * cannot tell them apart.
     */
    public String getSystemMetadataString(String key) {
        SystemMetadata data = systemMetadataDao.queryByKey(key);
        if (data == null) {
            return "";
        }
        return data.getValue();
    }
    
    /**
     * Returns null only when the key is absent; a stored value that is not a decimal integer makes
     * Integer.valueOf throw NumberFormatException.
     */
    public Integer getSystemMetadataInteger(String key) {
        SystemMetadata data = systemMetadataDao.queryByKey(key);
        if (data == null) {
            return null;
        }
        return Integer.valueOf(data.getValue());
    }
    
    /**
     * The lookup and the persist or merge run in one transaction, so the existence check and the
     * write are applied together.
     */
    @Transactional
    public void setSystemMetadata(String key, String value) {
        SystemMetadata data = systemMetadataDao.queryByKey(key);
        if (data == null) {
            data = new SystemMetadata();
            data.setKey(key);
            data.setValue(value);
            systemMetadataDao.persist(data);
        } else {
            data.setValue(value);
            systemMetadataDao.merge(data);
        }
    }
    
    /*
     * システムIDを取得する
     * DBに存在しなければ生成する
     */
    @Transactional
    public String getSystemId() {
        String k = "system_id";
        // A stored value short-circuits generation, which keeps the ID stable across calls and
        // restarts.
        SystemMetadata metadata = this.systemMetadataDao.queryByKey(k);
        if (metadata != null) {
            return metadata.getValue();
        }
        
        try {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            random.setSeed(System.currentTimeMillis());
            // 16 random bytes become 32 lowercase hex characters after Hex.encodeHex.
            byte[] bytes = new byte[16];
            random.nextBytes(bytes);
            metadata = new SystemMetadata();
            metadata.setKey(k);
            String systemId = new String(Hex.encodeHex(bytes));
            metadata.setValue(systemId);
            this.systemMetadataDao.persist(metadata);
            log.info("initializing system ID: " + systemId);
            return systemId;
        } catch (NoSuchAlgorithmException e) {
            log.error(e.getMessage(), e);
            throw new IOError(e);
        }
    }
    
    public String getQuserMetadataString(Quser quser, String key) {
        QuserMetadata data = quserMetadataDao.queryByQuserAndKey(quser, key);
        if (data == null) {
            return "";
        }
        return data.getValue();
    }
    
    @Transactional
    public void setQuserMetadata(Quser quser, String key, String value) {
        QuserMetadata data = quserMetadataDao.queryByQuserAndKey(quser, key);
        if (data == null) {
            data = new QuserMetadata();
            data.setQuser(quser);
            data.setKey(key);
            data.setValue(value);
            quserMetadataDao.persist(data);
        } else {
            data.setValue(value);
            quserMetadataDao.merge(data);
        }
    }
    
    /**
     * A key with no row is a no-op rather than an error.
     */
    @Transactional
    public void removeQuserMetadata(Quser quser, String key) {
        QuserMetadata data = quserMetadataDao.queryByQuserAndKey(quser, key);
        if (data != null) {
            quserMetadataDao.remove(data);
        }
    }
    
    /**
     * Removes every entry of the Quser in one DAO call and passes its Integer result through
     * unchanged.
     */
    @Transactional
    public Integer removeQuserMetadata(Quser quser) {
        return quserMetadataDao.removeByQuser(quser);
    }
}
