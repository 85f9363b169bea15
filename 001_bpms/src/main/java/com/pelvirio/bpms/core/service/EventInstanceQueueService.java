/*
 * Declares the operations that move a work item (EventInstance) through its run. These send its
 * start and finish messages, and, given a process instance id and a node instance id, start its
 * execution or report it finished, each returning the work item.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.model.EventInstance;

public interface EventInstanceQueueService {
	
    /**
     * 作業（EventInstance）の開始メッセージを送信します。
     */
    public void sendStartMessage(EventInstance ei);

    /**
     * 作業（EventInstance）の完了メッセージを送信します。
     */
    public void sendFinishedMessage(EventInstance ei);
    
	/**
	 * 作業（EventInstance）の実行を開始し、返却します。
	 */
    public EventInstance startExecute(Long processInstanceId, Long nodeInstanceId);
    
	/**
	 * 作業（EventInstance）の完了を通知し、返却します。
	 */
	public EventInstance notifyFinished(Long processInstanceId, Long nodeInstanceId) throws TokenIllegalStateException;

}
