/*
 * Stores named files as database rows through DbFileDao and serves reads through DbFileCache. get
 * checks the cache first and fills it from the DAO on a miss. put inserts or replaces the content
 * for a name, and delete removes it.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.cache.DbFileCache;
import com.pelvirio.bpms.core.dao.DbFileDao;
import com.pelvirio.bpms.core.model.DbFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * データベースファイルサービス
 */
@Component
public class DbFileService {

	private static final Logger log = LoggerFactory.getLogger(DbFileService.class);

	@Autowired
	private DbFileDao dbFileDao;

	@Autowired
	private DbFileCache dbFileCache;

	/**
	 * データベースファイルをキャッシュを使用して取得します。
	 * @param name ファイル名
	 * @return データベースファイル
	 */
	@Transactional(readOnly = true)
	public DbFile get(String name) {
		return get(name, true);
	}

	/**
	 * データベースファイルを取得します。
	 * @param name ファイル名
	 * @param useCache キャッシュを使う場合はtrue
	 * @return データベースファイル
	 */
	@Transactional(readOnly = true)
	public DbFile get(String name, boolean useCache) {
		DbFile file = null;
		if (useCache) {
			file = dbFileCache.get(name);
		}
		// Null results are not cached, so each lookup of a missing name goes to the DAO. With
		// useCache false, the row is read again and the cached entry is replaced.
		if (file == null) {
			file = dbFileDao.queryByName(name);
			if (file != null) {
				// The return value is unused; the call reads the data while the read-only
				// transaction is open, before the entity goes into the cache.
				file.getData();
				dbFileCache.put(name, file);
			}
		}
		return file;
	}

	/**
	 * データベースファイルを追加または上書きします。
	 * @param file ファイル
	 * @param name ファイル名
	 * @param contentType Content Type
	 * @throws IOException 入出力エラーが発生した場合
	 */
	@Transactional
	public void put(File file, String name, String contentType) throws IOException {
		DbFile dbFile = dbFileDao.queryByName(name);
		if (dbFile == null) {
			dbFile = new DbFile();
			dbFile.setName(name);
		}
		dbFile.setData(FileUtils.readFileToByteArray(file));
		dbFile.setContentType(contentType);

		// A null id means a new entity, which is persisted; a row found by name is merged with its
		// new data and content type.
		if (dbFile.getId() == null) {
			dbFileDao.persist(dbFile);
		} else {
			dbFileDao.merge(dbFile);
		}
	}

	/**
	 * データベースファイルを削除します。
	 * @param name ファイル名
	 */
	@Transactional
	public void delete(String name) {
		DbFile dbFile = dbFileDao.queryByName(name);
		if (dbFile == null) {
			// Deleting a missing name is logged at info level and is not an error.
			log.info("file not found: " + name);
			return;
		}
		dbFileDao.remove(dbFile);
	}
	
	/**
	 * リソースファイル名を取得します。
	 * @return リソースファイル名のリスト
	 */
	public List<String> listName() {
		return dbFileDao.queryListName();
	}

}
