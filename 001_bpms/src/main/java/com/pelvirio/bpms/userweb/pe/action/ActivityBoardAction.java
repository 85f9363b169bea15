/*
 * Loads and updates the comment of an activity board identified by a process model info id and a
 * node number, and serves that comment as a UTF-8 byte stream. view and update both require both
 * ids, go through PeQbpmContext and keep the resulting board in activityBoard. getInputStream then
 * reads that field, so it returns a non-empty body only after one of them has run.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.pelvirio.bpms.core.PeQbpmContext;
import com.pelvirio.bpms.core.dao.ProcessModelInfoDao;
import com.pelvirio.bpms.core.model.ActivityBoard;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Activity設計画面から
 * Activity-Board設計画面への遷移の為のアクションクラスです。
 */
public class ActivityBoardAction extends ActionSupport {
	
	private Long processModelInfoId;
	private Long nodeNumber;
	private ActivityBoard activityBoard;
	/**
	 * Only read by update, which hands it to updateActivityBoard, so it must be set before update
	 * is called.
	 */
	private String comment; 


	@Autowired
	private PeQbpmContext peQbpmContext;
	
	@Autowired
	private ProcessModelInfoDao processModelInfoDao;
	
    
    public void setProcessModelInfoId(Long processModelInfoId) { 
        this.processModelInfoId = processModelInfoId; 
    } 
    public void setNodeNumber(Long nodeNumber) { 
        this.nodeNumber = nodeNumber; 
    } 
    public void setComment(String comment) { 
        this.comment = comment; 
    } 

	 // ActivityBoard 取得
	public String view() { 
        if (processModelInfoId == null || nodeNumber == null) {
            throw new IllegalArgumentException();
        }
        
        activityBoard = peQbpmContext.findActivityBoard(processModelInfoId, nodeNumber);
		return "success";
	}
	
	public InputStream getInputStream() {
		// A board that was never loaded and a board with a null comment both become an empty
		// string, so the stream is never built from null.
		String aComment = (activityBoard == null) ? "" : activityBoard.getComment();
		aComment = (aComment == null) ? "" : aComment;
		try {
			return new ByteArrayInputStream(aComment.getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this wrap only turns the checked
			// exception into an error.
			throw new IOError(e);
		}
	}
	
	public String update() {
        if (processModelInfoId == null || nodeNumber == null) {
            throw new IllegalArgumentException();
        }
        // Keeping the returned board lets getInputStream answer the update request with the stored
        // comment.
        activityBoard = peQbpmContext.updateActivityBoard(processModelInfoId, nodeNumber, comment);
		return "success";
	}

}
