/*
 * Keeps each file as a Qfile row plus stored bytes: metadata goes through qfileDao and bytes
 * through the FileStoreAdapter, which must be set before any storage call. Stored paths are built
 * from the row id, so rows are persisted before bytes are written. A FileCounter tracks count and
 * size. After registerToFileRepositoryManager it is chained to the manager's counter, so adds and
 * removals here also move the manager's total, which checkLimit reads.
 */
package com.pelvirio.bpms.core.file;

import com.google.common.base.Preconditions;
import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * QFileのリポジトリを実装する経路のベースとなるクラスです。
 *
 */
public class FileRepositoryImpl implements FileRepository {

	private static final Logger log = LoggerFactory.getLogger(FileRepositoryImpl.class);

	@Autowired
	QfileDao qfileDao;

	private FileCounter fileCounter = new FileCounter();

	@Autowired
	private FileRepositoryManager fileRepositoryManager;


	/** QFile保存先のストリームアダプタ */
	private FileStoreAdapter fileStoreAdapter;

	/**
	 * ファイルの登録を行います。
	 * 新規のファイルは、{@link Qfile} テーブルに登録後に実ファイルを登録します。
	 * 実ファイル登録に失敗した場合は、例外を投げます。
	 *
	 */
	@Override
	@Transactional
	public Qfile addFile(
		Quser owner,
		Long processDataInstanceId,
		String fileName, String contentType, File file)
			throws FileRepositoryIOException, FileRepositoryLicenseEception {
		if (file==null) {
			throw new NullPointerException("file is null");
		}
		// The license check runs before anything is persisted or written, so a rejected upload
		// leaves no row and no file.
		fileRepositoryManager.checkLimit(file.length());

		Qfile qfile = new Qfile();
		if(StringUtils.isBlank(fileName)) {
			fileName = file.getName();
		}
		qfile.setName(fileName);
		qfile.setContentType(contentType);

		qfile.setProcessDataInstanceId(processDataInstanceId);

		if(owner!=null) {
			qfile.setOwner(owner.getEmail());
		}
		qfile.setLength(file.length());
		// Persist first so the id exists; toPath reads it to name the stored file.
		qfileDao.persist(qfile);
		write(qfile, file);

		qfile.setLastModified(new CurrentTimestamp());
		// Merge stores the path set by write and the modification time.
		qfileDao.merge(qfile);

		fileCounter.add(1, file.length());

		return qfile;
	}

	@Override
	@Transactional
	public void removeFiles(List<Qfile> qfileList) throws FileRepositoryIOException {
		Long length;
		for(Qfile qfile : qfileList) {
			delete(qfile);
			length = qfile.getLength();
			// Length is read before removal. Merge supplies a managed instance because JPA remove
			// rejects detached entities. Rows without a length leave the counter unchanged.
			qfileDao.remove(qfileDao.merge(qfile));

			if(length!=null) {
				fileCounter.add(-1, -length);
			}
		}
	}

	@Override
	public void refreshFileCount() {
		Long totalSize = qfileDao.queryLengthSum();
		int totalCount = qfileDao.queryCountAll().intValue();

		// SUM over no rows yields null, which is counted as zero bytes.
		long size = (totalSize==null) ? 0 : totalSize.longValue();
		// Reset, then add: the add also reaches the parent counter, which the manager has just
		// reset, so the manager total becomes the sum of each repository's fresh totals.
		this.fileCounter.reset();
		this.fileCounter.add(totalCount, size);

		log.info(new StringBuilder()
			.append("counter refreshed. ")
			.append(this.fileCounter.toString())
			.toString());
	}


	/**
	 * 実ファイルを保存先へ登録します。
	 * this#setFileStoreAdapter による設定保存先にファイルを書き込みます。
	 * パスは toPath により生成され、 Qfile#setPath で登録されます。
	 * @param qfile 対象Q-file
	 * @param file 登録する実ファイル
	 * @throws FileRepositoryIOException 実ファイル登録に失敗した場合投げます。
	 */
	private void write(Qfile qfile, File file) throws FileRepositoryIOException {
		String newPath = toPath(qfile);
		fileStoreAdapter.putFile(newPath, file);
		qfile.setPath(newPath);
	}


	/**
	 * 実ファイルを削除します。 Qfile#getPathより保存先のファイルパスを取得します。
	 * Qfile#getPath が無い場合は何もしません。
	 *
	 */
	private void delete(Qfile qfile) throws FileRepositoryIOException {
		if (qfile.getPath()!=null) {
			fileStoreAdapter.deleteFile(qfile.getPath());
		}
	}


	@Override
	public InputStream getFile(Qfile qfile) throws FileRepositoryIOException {
		Preconditions.checkNotNull(qfile, "qfile is null");
		Preconditions.checkNotNull(qfile.getPath(), "qfile.getPath() is null");
		// May return null when the adapter cannot read the path; LocalFileStoreAdapter does so.
		return fileStoreAdapter.getFile(qfile.getPath());
	}


	/**
	 * 既存のファイルを、新しいQfileIDに対してコピーします。
	 *
	 * 保存先のパスは、既存の物とは違い、新規の新しいQfileIDから作られます。
	 *
	 *
	 */
	@Override
	public Qfile copyFile(
		Qfile source,
		Quser owner,
		Long processDataInstanceId)
			throws FileRepositoryIOException, FileRepositoryLicenseEception {
		Preconditions.checkNotNull(source, "source is null");
		Preconditions.checkNotNull(source.getPath(), "source.getPath() is null");

		// An unreadable source yields null, and no row is created.
		if(!fileStoreAdapter.canRead(source.getPath())) {
			return null;
		}

		Qfile qfile = new Qfile();

		qfile.setName(source.getName());
		qfile.setContentType(source.getContentType());
		qfile.setProcessDataInstanceId(processDataInstanceId);

		if(owner!=null) {
			qfile.setOwner(owner.getEmail());
		}

		qfileDao.persist(qfile);

		// The destination path comes from the new id, so the copy lands on a different path from
		// the source.
		String destPath = toPath(qfile);
		fileStoreAdapter.copyFile(source.getPath(), destPath);
		qfile.setPath(destPath);

		qfile.setLastModified(new CurrentTimestamp());
		qfileDao.merge(qfile);

		return qfile;
	}


	@Override
	public long getRealSize(Qfile qfile) {
		Preconditions.checkNotNull(qfile, "qfile is null");
		Preconditions.checkNotNull(qfile.getPath(), "qfile.getPath() is null");

		return fileStoreAdapter.getRealSize(qfile.getPath());
	}


	@Override
	public void clean() throws FileRepositoryIOException {
		fileStoreAdapter.deleteAll();

		// Only this counter is reset; the parent keeps the amounts added to it earlier.
		fileCounter.reset();
	}


	public void setFileStoreAdapter(FileStoreAdapter fileStorageAdaptor) {
		this.fileStoreAdapter = fileStorageAdaptor;
	}


	/**
	 * Example: id 7 and name report.pdf give 7_report.pdf.
	 */
	private String toPath(Qfile qfile) {
		String path = new StringBuilder()
			.append(qfile.getId())
			.append("_")
			.append(qfile.getName())
			.toString();

		return path;
	}

	@Override
	public FileCounter getFileCounter() {
		return this.fileCounter;
	}

	@Override
	public void registerToFileRepositoryManager() {
		// Replaces the counter with one chained to the manager's, dropping any counts held before;
		// the manager then includes this repository in its recounts.
		this.fileCounter = new FileCounter(this.fileRepositoryManager.getFileCounter());
		this.fileRepositoryManager.addRepository(this);
	}

}
