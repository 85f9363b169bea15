/*
 * Serves a stored file or its thumbnail to a user after two checks: the file must belong to the
 * given process data instance, and the user must own it or find it among that instance's attached
 * files. File bytes come from FileRepository. Thumbnails are built once through ThumbnailService
 * and then reused from disk.
 */
package com.pelvirio.bpms.core.file;

import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.security.AuthorityViolationException;
import com.pelvirio.bpms.core.service.ProcessDataService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.persistence.EntityNotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FileDataService {
	
	private static final Logger log = LoggerFactory.getLogger(FileDataService.class);
	
	@Autowired
	private FileRepository fileRepository;
	@Autowired
	private ProcessDataService processDataService;
	@Autowired
	private ThumbnailService thumbnailService;
	
	public InputStream getFileStream(Qfile qfile, long processDataInstanceId, Quser quser) throws AuthorityViolationException {
		
		if(!qfile.getProcessDataInstanceId().equals(processDataInstanceId)) {
			throw new AuthorityViolationException();
		}
		
		if(!checkReadable(qfile, processDataInstanceId, quser)) {
			throw new AuthorityViolationException();
		}
		
		// 実ファイルストリーム取得
		InputStream is = fileRepository.getFile(qfile);
		// A null stream from the repository, such as an unreadable local file, is reported as a
		// missing entity rather than an authority error.
		if(is==null) {
			throw new EntityNotFoundException();
		}
		
		return is;
	}
	
	public boolean checkReadable(
		Qfile qfile,
		long processDataInstanceId,
		Quser quser
	) {
		// Q-File参照権限チェック
		// 追加したユーザーと同一ユーザーであれば問題なし。
		if(quser.getEmail().equals(qfile.getOwner())) {
			return true;
		}
		
		// 他者からのアクセスは関連データからとします。
		InstanceFile2 instanceFile = processDataService
			.findInstanceFile2(quser, processDataInstanceId);
		// A missing instance file throws instead of returning false, so callers see
		// EntityNotFoundException rather than AuthorityViolationException.
		if(instanceFile==null) {
			throw new EntityNotFoundException();
		}
		
		for(Qfile aQfile : instanceFile.getValue()) {
			if(aQfile.getId().equals(qfile.getId())) {
				return true;
			}
		}
		return false;
	}
	
	public InputStream getThumbnailStream(Qfile qfile, long processDataInstanceId, Quser quser) throws Exception {
		if(!qfile.getProcessDataInstanceId().equals(processDataInstanceId)
			|| !checkReadable(qfile, processDataInstanceId, quser)) {
			throw new AuthorityViolationException();
		}
		
		// Key example: Qfile id 42 gives qfile42, which ThumbnailService stores as qfile42.png.
		String key = new StringBuilder()
			.append("qfile")
			.append(qfile.getId())
			.toString();
		File thumbnailFile = thumbnailService.toFile(key);
		
		if(!thumbnailFile.exists()) {
			// The existence check is repeated inside the lock so two concurrent requests for the
			// same missing thumbnail do not both build it.
			synchronized(this) {
				if(!thumbnailFile.exists()) {
					InputStream is = getFileStream(qfile, processDataInstanceId, quser);
					thumbnailFile = thumbnailService.createThumbnail(is, key);
				}
			}
		}
		
		// The caller owns the returned stream and must close it.
		return new FileInputStream(thumbnailFile);
	}
}
