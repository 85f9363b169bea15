/*
 * Raised by DenyPasswordLoginChecker when password login is off and the user lacks administrator
 * authority. The message ends with the user's toString().
 */
package com.pelvirio.bpms.identity.service;

import com.pelvirio.bpms.core.model.Quser;

import org.springframework.security.core.AuthenticationException;

/**
 *
 * 管理者以外がパスワード認証する時のエラー
 */
public class DenyPasswordLoginException extends AuthenticationException {

	public DenyPasswordLoginException(Quser quser) {
		super("Only system administrators are allowed password login. " + quser.toString());
	}

}
