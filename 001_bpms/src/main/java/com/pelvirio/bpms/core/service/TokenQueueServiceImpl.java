/*
 * Moves token execution through the TOKEN_EXECUTING queue: sendMessage enqueues a token id and
 * node id as strings, and onMessage reads them back and runs executeToken through the Spring proxy
 * so that it gets its own transaction. Once the token is no longer active, onMessage asks
 * ProcessInstanceService to check whether the process instance has finished. findLeftTokens
 * returns tokens in EXECUTING state that have no pending trigger left on that queue.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.dao.TokenDao;
import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.queue.AbstractMessageListener;
import com.pelvirio.bpms.core.queue.AsyncQuartzQueueSender;
import com.pelvirio.bpms.core.queue.AsyncQuartzQueueSenderImpl;
import com.pelvirio.bpms.core.queue.QueueSender;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.quartz.Trigger;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.annotation.Transactional;

public class TokenQueueServiceImpl extends AbstractMessageListener implements TokenQueueService {
    static final Logger logger = LoggerFactory.getLogger( TokenQueueServiceImpl.class );
    
    @Autowired
    TokenDao tokenDao;
    @Autowired
    QueueSender queueSender;
    @Autowired
    private AsyncQuartzQueueSender asyncQuartzQueueSender;
    
    @Autowired
    ApplicationContext applicationContext;
    @Autowired
    ProcessInstanceService processInstanceService;

    /**
     * Same literal as the queue that sendMessage writes to and findLeftTokens inspects.
     */
    public String getQueueName() {
        return "TOKEN_EXECUTING"; 
    }

    public void sendMessage(Token token) {
        Map<String,String> message = new HashMap<String,String>();
        message.put( "tokenId", token.getId().toString() );
        message.put( "nodeId", token.getNode().getId().toString() );
        queueSender.sendMessage( "TOKEN_EXECUTING", message );
    }

    public void onMessage(Map<String, String> message) {
        if (logger.isInfoEnabled()) {
            logger.info("onMessage");
        }
        // パラメータを取得
        Long tokenId = new Long( message.get( "tokenId" ) );
        Long nodeId = new Long( message.get("nodeId") );

        // トークンの実行処理を別トランザクションにて実施
        TokenQueueService me = applicationContext.getBean( TokenQueueService.class );
        try {
            Token token = me.executeToken( tokenId, nodeId );
            // A null token, from missing ids or a token that was not found, skips the finish
            // check.
            if ( token != null && !token.getState().isActiveState() ) {
                processInstanceService.checkFinish( token.getProcessInstance().getId(), true );
            }
        } catch (TokenIllegalStateException e) {
            if ( logger.isWarnEnabled() ) {
                logger.warn( e.getMessage() );
            }
        }
    }

    public List<Token> findLeftTokens() {
        List<Token> tokens = tokenDao.findByState( Token.State.EXECUTING );
        for ( Trigger trigger: asyncQuartzQueueSender.findTriggersOnQueue( "TOKEN_EXECUTING" ) ) {
            // Triggers without job data carry no tokenId and are ignored.
            if ( trigger.getJobDataMap().isEmpty() ) {
                continue; // パラメータのないトリガは無視
            }
            Long tokenId = new Long( AsyncQuartzQueueSenderImpl.extractMessage( trigger.getJobDataMap() ).get( "tokenId" ) );
            
            // Tokenを除外
            for ( Iterator<Token> it = tokens.iterator(); it.hasNext(); ) {
                if ( it.next().getId().equals(tokenId) ) {
                    it.remove();
                }
            }
        }
        return tokens;
    }
    
    @Transactional( rollbackFor={ TokenIllegalStateException.class } )
    public Token executeToken(Long tokenId, Long nodeId) throws TokenIllegalStateException {
        if ( tokenId == null || nodeId == null ) {
            return null;
        }
        Token token = tokenDao.find(tokenId);
        if (token == null) {
            if (logger.isInfoEnabled()) {
                logger.info(new StringBuilder().append("Token not found:")
                        .append(tokenId).toString());
            }
            return null;
        }
        applicationContext.getBean( QbpmContext.class );
        token.executeNodeAsync( nodeId);
        return token;
    }
}
