/*
 * Fills in the missing length of stored files by asking the file repository for each file's real
 * size. It merges every file it updates and logs the path and size.
 */
package com.pelvirio.bpms.core.versionup;

import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.model.Qfile;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope("prototype")
public class ConverterTo52 implements Converter {

	private static final Logger log = LoggerFactory.getLogger(ConverterTo52.class);

	@Autowired
	private QfileDao qfileDao;

	@Autowired
	private FileRepository fileRepository;

	@Override
	@Transactional
	public void execute() {

		List<Qfile> qfiles = qfileDao.findAll();
		for (Qfile qfile : qfiles) {
			// Files that already have a length are skipped, so another run only touches the ones
			// still missing.
			if (qfile.getLength() != null) {
				continue;
			}

			try {
				// If the size cannot be read, FileRepositoryIOException is caught and logged at
				// info. The file keeps a null length, so a later run tries it again. Other
				// exceptions propagate out of execute.
				long realSize = fileRepository.getRealSize(qfile);
				qfile.setLength(realSize);
				log.info(new StringBuilder().append("file: ")
						.append(qfile.getPath()).append("  length: ")
						.append(realSize).toString());
				qfileDao.merge(qfile);
			} catch (FileRepositoryIOException e) {
				// サイズを取得できないQfileは飛ばす
				log.info(new StringBuilder().append("cannot get file size. skipping... file: ").append(qfile.getPath()).toString());
			}
		}
	}
}
