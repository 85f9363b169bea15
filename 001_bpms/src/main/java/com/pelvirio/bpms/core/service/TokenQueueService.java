package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.queue.MessageListener;

import java.util.List;

public interface TokenQueueService extends MessageListener {

    /**
     * メッセージキューにトークン情報を送信します. <p>
     * 内容: ID of Token / ID of Node
     * @param token
     */
    public void sendMessage( Token token );
    
    /**
     * 未完了状態のトークンを取得します。
     * 所定の状態となっていながら、キューに残っていないトークンを取得します。
     */
    public List<Token> findLeftTokens();
    
    /**
     * 指定ノードでトークンを実行します。
     * 主にメッセージリスナから利用されます。
     * 
     * @param tokenId
     * @param nodeId
     * @return
     * @throws TokenIllegalStateException
     */
    public Token executeToken(Long tokenId, Long nodeId) throws TokenIllegalStateException;
}
