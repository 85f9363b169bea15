/*
 * Uploads one or more files into the file repository, and downloads a stored file, its thumbnail,
 * or a temporary copy for a document viewer. upload reads the parallel files, filesFileName and
 * filesContentType lists, which must be set beforehand. It collects the created Qfile records in
 * uploads and undoes the whole batch if any add fails. download and downloadThumbnail load qfile
 * by id and open input. getInput, getContentType, getFileName and getContentDisposition read that
 * state afterwards, so one of those calls must run first, and getContentDisposition also needs the
 * request passed to setServletRequest.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.pelvirio.bpms.core.dao.QfileDao;
import com.pelvirio.bpms.core.dao.processdata.GenericDataInstanceDao;
import com.pelvirio.bpms.core.file.FileDataService;
import com.pelvirio.bpms.core.file.FileRepository;
import com.pelvirio.bpms.core.file.FileRepositoryIOException;
import com.pelvirio.bpms.core.file.FileRepositoryLicenseEception;
import com.pelvirio.bpms.core.license.FileRepositorySizeExceedingException;
import com.pelvirio.bpms.core.model.Qfile;
import com.pelvirio.bpms.core.model.processdata.InstanceFile2;
import com.pelvirio.bpms.core.service.ProcessDataService;
import com.pelvirio.bpms.util.HttpHeaderUtils;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.struts2.interceptor.ServletRequestAware;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * ファイルのアップロード、ダウンロードを行う。
 *
 */
public class FileAction extends ActionSupport
	implements ServletRequestAware {
	
	private static final Logger log = LoggerFactory.getLogger(FileAction.class);
	
	@Autowired
	private FileRepository fileRepository;
	
	@Autowired
	private QfileDao qfileDao;
	
	@Autowired
	private ProcessDataService processDataService;


    @Autowired @Qualifier("instanceFile2Dao")
    private GenericDataInstanceDao<InstanceFile2> instanceFile2Dao;
	
	@Autowired
	private FileDataService fileDataService;
	
	
	private List<File> files;
	
	private List<String> filesFileName;
	
	private List<String> filesContentType;
	
	/**
	 * 作成されたファイルのリスト
	 */
	private List<Qfile> uploads;
	
	
	/**
	 * ダウンロードするファイルのID
	 */
	private Long id;
	
	/**
	 * ProcessDataInstance.id
	 */
	private Long processDataInstanceId;
	
	/**
	 * ダウンロードファイルのストリーム
	 * この属性をもとにして HTTP Response をクライアントへ送信
	 */
	private InputStream input;
	
	private Qfile qfile;
	
	private String path;
	
    /**
     * アップロード時のファイルインスタンス
     * @param files
     */
    public void setFiles(List<File> files) {
    	this.files = files;
    }
	/**
	 * アップロード時のクライアントでのファイル名
	 * @param filesFileName
	 */
	public void setFilesFileName(List<String> filesFileName) {
		this.filesFileName = filesFileName;
	}
    /**
     * アップロード時のファイルのContentType
     * @param filesContentType
     */
	public void setFilesContentType(List<String> filesContentType) {
		this.filesContentType = filesContentType;
	}

    
    public String upload() throws FileRepositorySizeExceedingException, IOException {
    	uploads = new ArrayList<Qfile>();
    	// The three lists are read by the same index, so the i-th name and content type describe
    	// the i-th file, and the name and type lists must hold at least as many entries as files.
    	for (int i = 0; i < files.size(); i++) {
    		File aFile = files.get(i);
    		try {
    			// Each file is added under the current user and processDataInstanceId, and the
    			// created record is kept so that a later failure can remove it.
    			Qfile aQfile = fileRepository.addFile(getQuser(), 
        				processDataInstanceId, 
        				filesFileName.get(i), 
        				filesContentType.get(i), 
        				aFile);
        		uploads.add(aQfile);

    		} catch (FileRepositoryLicenseEception e) {
    			removeFiles(e);
    			// The license exception is rethrown as its cause, which this cast requires to be a
    			// FileRepositorySizeExceedingException.
    			throw (FileRepositorySizeExceedingException) e.getCause();
    			
    		} catch (FileRepositoryIOException e) {
    			removeFiles(e);
    			throw e;
    		}
    	}
    	return "success";
    }
    
    private void removeFiles(Exception e) {
    	/* リポジトリにファイルを格納失敗した場合、
    	 * それまでに追加したファイルを一括して削除。
    	 */
    	try {
    		fileRepository.removeFiles(uploads);
			
		} catch (FileRepositoryIOException ioe) {
			// A failed removal is only logged, so the original upload exception still reaches the
			// caller.
			if (log.isWarnEnabled()) {
				log.warn(ioe.getMessage(), ioe);
			}
		}
    	// Because the list is cleared, getUploads returns an empty list after a failed upload.
    	uploads.clear();
    	
    	if (log.isInfoEnabled()) {
    		log.info(e.getMessage(), e);
    	}
    }
    
    /**
     * パラメーターIdのデータのストリームを取得します。
     * 
     * @return 結果
     * @throws IOException 
     */
    public String download() throws IOException {
    	this.qfile = qfileDao.findOrException(id);

    	// The stream is resolved from the record together with the process data instance and the
    	// current user, and is kept in input for the response to read.
    	this.input = fileDataService.getFileStream(qfile, processDataInstanceId, getQuser());
        return "success";
    }
    
    public String downloadThumbnail() throws Exception {
    	this.qfile = qfileDao.findOrException(id);

    	this.input = fileDataService.getThumbnailStream(qfile, processDataInstanceId, getQuser());
    	
        // qfile.contentType を一時的にpngにして、setHeaderで利用される。
    	qfile.setContentType("image/png");
        return "success";
    }
    
    private HttpServletRequest request;
    
    // ブラウザに応じた Content-Disposition ヘッダ値を作成する
    public String getContentDisposition() {
		// Needs request from setServletRequest and qfile from a prior download. HttpHeaderUtils
		// chooses the header form from the user agent, the locale and the file name.
		String userAgent = request.getHeader("user-agent");
		return HttpHeaderUtils.createContentDisposition(
				userAgent, getLocale(), qfile.getName());
    }

    /**
     * Google Docs Viewer
     * @return
     * @throws IOException
     */
    public String googleDocs() throws IOException {
    	// download fills qfile and input, and input is then copied in full into a temporary file.
    	download();
    	
		File file = GoogleDocsAction.createTempFile();
		OutputStream output = null;
		try {
			output = new BufferedOutputStream(
					new FileOutputStream(file));
			IOUtils.copy(input, output);

		} finally {
			IOUtils.closeQuietly(output);
			// Both streams are closed here, so this action cannot stream input again after
			// googleDocs.
			IOUtils.closeQuietly(input);
		}
		// Only the temporary file's name, not its full path, is stored in the session.
		getSession().put(GoogleDocsAction.KEY_FILE_PATH, file.getName());
		
    	return "success";
    }
    
    /**
     * @return contentType of id、アップロード時のContentType
     */
	public String getContentType() {
		// Reports image/png after downloadThumbnail, since that method overwrote the loaded
		// record's content type.
		return qfile.getContentType();
	}
	
	/**
	 * @return downloadのファイル名
	 */
	public String getFileName() {
		return qfile.getName();
	}
	
	/**
	 * @param id ダウンロード対象のqfile#id
	 */
	public void setId(Long id) {
		this.id = id;
	}
	
	/**
	 * @param processDataInstanceId
	 */
	public void setProcessDataInstanceId(Long processDataInstanceId) {
		this.processDataInstanceId = processDataInstanceId;
	}
	
	/**
	 * 添付ファイルのリストを返します。
	 */
	public List<Qfile> getUploads() {
		return uploads;
	}
	
	/**
	 * file download
	 * @return InputStream of データ本体
	 */
	public InputStream getInput() {
		return input;
	}
	
	public String getPath() {
		return path;
	}
	
	@Override
	public void setServletRequest(HttpServletRequest request) {
		// getContentDisposition(); で 使うので、
		this.request = request;
	}
}
