/*
 * Declares Token lookups by state, optionally narrowed to one process instance and node number,
 * both passed as primitive longs.
 */
package com.pelvirio.bpms.core.dao;

import com.pelvirio.bpms.core.model.Token;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface TokenDao extends GenericJpaDao<Token, Long> {
	List<Token> findByProcessInstanceIdAndNodeNumberAndState(long processInstanceId, long nodeNumber, Token.State state);
	List<Token> findByState(Token.State state);
}
