/*
 * Looks up the HTML form design for an activity node of a process model, falls back to the
 * process-wide design, and serves its detail text as UTF-8 bytes. view validates the ids, runs the
 * two queries in order and then filters the result by the requested type. getInputStream streams
 * whatever view left in activityFormDesign, or an empty body when nothing matched.
 */
package com.pelvirio.bpms.userweb.pe.action;

import com.pelvirio.bpms.core.dao.ActivityFormDesignDao;
import com.pelvirio.bpms.core.model.ActivityFormDesign;
import com.pelvirio.bpms.core.model.ProcessModel;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.ByteArrayInputStream;
import java.io.IOError;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.annotation.Resource;

/**
 * Activity設計画面から
 * Activity-FormDesign設計画面への遷移の為の
 * アクションクラスです。
 */
public class ActivityFormDesignAction extends ActionSupport {

	private Long processModelId;
	
	private Long nodeNumber;
	
	/**
	 * Ordinal of the accepted ActivityFormDesign.Type. It stays 0 unless setType is called, and
	 * view discards any found design whose type ordinal differs.
	 */
	private int type = 0;

	private ActivityFormDesign activityFormDesign;
	
	@Resource
	private ActivityFormDesignDao activityFormDesignDao;
	
    public String view() {
    	// Null and negative ids are rejected before any lookup; zero is accepted.
    	if (processModelId == null || processModelId < 0) {
    		throw new IllegalArgumentException("processModelId >= 0");
    	}
    	if (nodeNumber == null) {
    		throw new IllegalArgumentException("nodeNumber == null");
    	}
    	ProcessModel processModel = getQbpmContext().findProcessModel(processModelId);
    	//	1. 作業に対応する form Design があるか
    	activityFormDesign = activityFormDesignDao.queryByProcessModelAndNodeNumberAndType (
    				processModel, 
    				nodeNumber, 
    				ActivityFormDesign.Type.HTML
    	);
  		//	2. 作業に対応する form Design が無い場合
    	if (activityFormDesign == null) {
    		//	2-1. Processに対応するものがあるか
    		activityFormDesign = activityFormDesignDao.queryByProcessModelAndType(
    				processModel, 
    				ActivityFormDesign.Type.HTML
    		);
    	}
    	//	3. 取得したものが指定の type か確認
    	if (activityFormDesign != null && !(activityFormDesign.getType().ordinal() == type)) {
    		// For example, with type left at 0, a design whose type ordinal is 1 is dropped here,
    		// so getInputStream returns an empty stream.
    		activityFormDesign = null;
    	}
        return "success";
    }
    
    public InputStream getInputStream() {
		String xml = "";
    	if (activityFormDesign != null) {
    		xml = activityFormDesign.getDetail();
    	}
		try {
			return new ByteArrayInputStream(xml.getBytes("UTF-8"));

		} catch (UnsupportedEncodingException e) {
			throw new IOError(e);
		}
    }
    
    public void setProcessModelId(Long processModelId) { 
        this.processModelId = processModelId; 
    } 
    
    public void setNodeNumber(Long nodeNumber) { 
        this.nodeNumber = nodeNumber; 
    } 
    
    public void setType(int type) {
    	this.type = type;
    }
}
