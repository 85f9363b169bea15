/*
 * Admin actions on process tokens. listLeft lists the tokens that TokenQueueService reports as
 * left. execute runs one token with the given token and node ids, then checks whether its process
 * instance has finished.
 */
package com.pelvirio.bpms.adminweb.admin.action;

import com.pelvirio.bpms.core.exception.TokenIllegalStateException;
import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.core.service.ProcessInstanceService;
import com.pelvirio.bpms.core.service.TokenQueueService;
import com.pelvirio.bpms.web.ActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class TokenAction extends ActionSupport {

    private List<Token> tokens;
    private Long tokenId;
    private Long nodeId;
    private Token token;

    @Autowired
    private TokenQueueService tokenQueueService;
    @Autowired
    ProcessInstanceService processInstanceService;

    /**
     * Fills tokens for the view and returns the literal result name "success".
     */
    public String listLeft() {
        tokens = tokenQueueService.findLeftTokens();
        return "success";

    }

    @Override
    public String execute() {
        try {
            token = tokenQueueService.executeToken(tokenId, nodeId);

            //トークンの実行後にプロセスが完了している可能性もあるので、ここで改めてチェックを入れておく
            // No token comes back for a missing id or an unknown token: then nothing was run.
            if (token != null) {
                processInstanceService.checkFinish(token.getProcessInstance().getId(), true);
            }
        } catch (TokenIllegalStateException e) {
            //トークンを実行できない状態のときは何もしない
        }

        // Every path returns success. getToken is null when no token came back or when the token
        // could not run, because the exception leaves token unassigned.
        return "success";
    }

    public List<Token> getTokens() {
        return tokens;
    }

    public Token getToken() {
        return token;
    }

    public void setTokenId(Long tokenId) {
        this.tokenId = tokenId;
    }

    public void setNodeId(Long nodeId) {
        this.nodeId = nodeId;
    }

}
