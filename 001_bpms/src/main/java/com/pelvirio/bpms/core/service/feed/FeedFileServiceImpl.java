/*
 * Stores feed attachments as a database record through the DAO plus bytes through the local file
 * store adapter, and keeps a running file count and byte total in a FileCounter. An upload enters
 * as a temporary record through putTemporaryFile, and persist later ties it to a message and
 * optionally a comment. Temporary records older than a day are swept by cleanTemporaryFile. Every
 * delete path funnels into deleteFiles, which drops the records and the counter totals before
 * removing the stored bytes. Thumbnails are built on first request and reused afterwards, and
 * setup must have run before any call that touches the counter.
 */
package com.pelvirio.bpms.core.service.feed;

import com.google.inject.internal.Lists;
import com.pelvirio.bpms.core.dao.feed.FeedFileDao;
import com.pelvirio.bpms.core.file.FileCounter;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.file.FileRepositoryManager;
import com.pelvirio.bpms.core.file.FileStoreAdapter;
import com.pelvirio.bpms.core.file.ThumbnailService;
import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.FeedFile;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("feedFileService")
public class FeedFileServiceImpl implements FeedFileService {
	private static final Logger log = LoggerFactory.getLogger(FeedFileService.class);
	@Autowired
	@Qualifier("localFileStoreAdapter")
	private FileStoreAdapter fileStoreAdapter;
	@Autowired
	private FeedFileDao feedFileDao;
	@Autowired
	private ThumbnailService thumbnailService;
	@Autowired
	private FileRepositoryManager fileRepositoryManager;
	/**
	 * Created in setup from the repository manager's counter, so it stays null until the
	 * post-construct step has run.
	 */
	private FileCounter fileCounter;

	@Override
	public InputStream getFileStream(FeedFile feedFile) {
		return fileStoreAdapter.getFile(feedFile.getPath());
	}

	@Transactional
	@Override
	public FeedFile putTemporaryFile(File file, String name, String contentType) {
		// The size is checked against the repository limit before any record or bytes are written.
		fileRepositoryManager.checkLimit(file.length());
		
		FeedFile feedFile = new FeedFile();
		feedFile.setLastModified(new CurrentTimestamp());
		feedFile.setContentType(contentType);
		feedFile.setName(name);
		feedFile.setLength(file.length());
		// The record is persisted first so it has an id, because the storage path is built from
		// that id; the merge then saves the path.
		feedFileDao.persist(feedFile);
		feedFile.setPath(this.toPath(feedFile));
		fileStoreAdapter.putFile(feedFile.getPath(), file);
		feedFileDao.merge(feedFile);
		// Counts one file and its length; deleteFiles subtracts the same amounts.
		fileCounter.add(1, file.length());
		return feedFile;
	}

	@Transactional
	@Override
	public void deleteTemporaryFile(Long feedFileId) {
		FeedFile feedFile = feedFileDao.findOrException(feedFileId);
		// Only temporary records are removed here; a file already attached to a message is logged
		// and left as it is.
		if(!feedFile.isTemporary()) {
			log.info("persisted file cannot be deleted. " + feedFile.toString());
			return;
		}
		this.deleteFiles(Lists.newArrayList(feedFile));
	}

	@Transactional
	@Override
	public FeedFile persist(Long feedFileId, Message message) {
		return this.persist(feedFileId, message, null);
	}
	
	@Transactional
	@Override
	public FeedFile persist(Long feedFileId, Message message, Comment comment) {
		// Any failure, including a null message or an unknown id, is logged and turned into a null
		// result, as is an already persisted file, so callers must check for null rather than
		// catch.
		try {
			FeedFile feedFile = feedFileDao.findOrException(feedFileId);
			if(!feedFile.isTemporary()) {
				log.warn("already persisted. " + feedFile.toString());
				return null;
			}
			feedFile.setMessageId(message.getId());
			if(null != comment) {
				feedFile.setCommentId(comment.getId());
			}
			feedFile.setLastModified(new CurrentTimestamp());
			feedFileDao.merge(feedFile);
			return feedFile;
		} catch (Exception e) {
			log.error("persist file failed. id:" + feedFileId + " message.id:" + (message == null ? "null" : message.getId()), e);
			return null;
		}
	}

	@Transactional
	@Override
	public int cleanTemporaryFile() {
		log.info("clean old temporary files");
		// The cutoff is 86,400,000 ms (one day) before now; temporary records older than that are
		// deleted.
		long time = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
		Timestamp timestamp = new Timestamp(time);
		List<FeedFile> files = feedFileDao.findOldTemporary(timestamp);
		int count = this.deleteFiles(files);
		log.info("delete " + count + " files");
		return count;
	}

	@Transactional
	@Override
	public int deleteByMessageId(Long messageId) {
		return this.deleteFiles(feedFileDao.findByMessage(messageId));
	}
	
	@Override
	public int deleteByCommentId(Long commentId) {
		return this.deleteFiles(feedFileDao.findByComment(commentId));
	}

	@Transactional
	@Override
	public int deleteFiles(List<FeedFile> feedFiles) {
		// A null list and an empty list both give 0.
		if(null == feedFiles) {
			return 0;
		}
		List<String> filePaths = Lists.newArrayList();
		// Records are removed and the counter is lowered first, with paths collected to delete the
		// bytes afterwards.
		for(FeedFile feedFile : feedFiles) {
			filePaths.add(feedFile.getPath());
			fileCounter.add(-1, (-feedFile.getLength()));
			feedFileDao.remove(feedFile);
		}
		for(String path: filePaths) {
			log.info("delete file path: " + path);
			// A failed store delete is only logged, so the record is already gone while the bytes
			// may remain; the returned count is the number of records, not of successful file
			// deletions.
			try {
				fileStoreAdapter.deleteFile(path);
			} catch (FileRepositoryIOException e) {
				log.warn("delete failed.", e);
			}
		}
		return filePaths.size();
	}

	@Override
	public InputStream getThumbnailStream(FeedFile file) throws IOException {
		// The cache key comes from the record id, e.g. id 7 gives "feedfile7".
		String key = "feedfile" + file.getId();
		File thumbnailFile = thumbnailService.toFile(key);
		if(!thumbnailFile.exists()) {
			// The second exists check under the lock stops two threads from building the same
			// thumbnail, and the lock is the service instance, so all thumbnail builds run one at
			// a time.
			synchronized (this) {
				if(!thumbnailFile.exists()) {
					InputStream is = this.getFileStream(file);
					try {
						thumbnailFile = thumbnailService.createThumbnail(is, key);
					} finally {
						if(null != is) {
							is.close();
						}
					}
				}
			}
		}
		// The caller owns the returned stream and must close it.
		return new FileInputStream(thumbnailFile);
		
	}

	private String toPath(FeedFile feedFile) {
		// For id 42 and name "a.pdf" this gives "f_42_a.pdf".
		return "f_" + feedFile.getId() + "_" + feedFile.getName();
	}
	
	@Override
	public void refreshFileCount() {
		Long sum = feedFileDao.queryLengthSum();
		int count = feedFileDao.queryCountAll().intValue();
		// A null sum, as for an empty table, counts as 0 bytes.
		long size = sum == null ? 0L : sum.longValue();
		// Reset before adding so the fresh database totals replace the running ones instead of
		// stacking on them.
		fileCounter.reset();
		fileCounter.add(count, size);

		log.info("counter refreshed. " + fileCounter.toString());
	}

	@Override
	public FileCounter getFileCounter() {
		return this.fileCounter;
	}
	
	@PostConstruct
	public void setup() {
		 // Registers this service with the manager, then builds its counter from the manager's
		 // counter.
		 fileRepositoryManager.addRepository(this);
		 fileCounter = new FileCounter(fileRepositoryManager.getFileCounter());
	}
}
