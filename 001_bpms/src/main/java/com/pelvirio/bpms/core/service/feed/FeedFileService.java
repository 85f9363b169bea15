package com.pelvirio.bpms.core.service.feed;

import com.pelvirio.bpms.core.file.FileCountable;
import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.FeedFile;
import com.pelvirio.bpms.core.model.feed.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

public interface FeedFileService extends FileCountable{
	/**
	 * get attached file in stream.
	 *
	 * @param feedFile
	 * @return attached file in stream
	 */
	InputStream getFileStream(FeedFile feedFile);

	/**
	 * save file as temporary file. 
	 *
	 * @param file
	 * @param name
	 * @param contentType
	 * @return persisted temporary file 
	 */
	FeedFile putTemporaryFile(File file, String name, String contentType);

	/**
	 * delete temporary uploaded file.
	 *
	 * @param feedFileId
	 */
	void deleteTemporaryFile(Long feedFileId);
	
	/**
	 * persist attached file.
	 *
	 * @param feedFileId
	 * @param message
	 */
	FeedFile persist(Long feedFileId, Message message);
	
	/**
	 * persist attached file.
	 *
	 * @param feedFileId
	 * @param message
	 * @param comment
	 */
	FeedFile persist(Long feedFileId, Message message, Comment comment);

	/**
	 * clean old temporary file.
	 *
	 * @return deleted count
	 */
	int cleanTemporaryFile();

	/**
	 * delete files on specified message.
	 *
	 * @param messageId
	 * @return deleted count
	 */
	int deleteByMessageId(Long messageId);
	
	/**
	 * delete files on specified comment.
	 *
	 * @param commentId
	 * @return deleted count
	 */
	int deleteByCommentId(Long commentId);
	
	
	/** 
	 * delete files.
	 * 
	 * @param feedFiles
	 */
	@Transactional
	int deleteFiles(List<FeedFile> feedFiles);
	
	InputStream getThumbnailStream(FeedFile file) throws IOException;
	
}
