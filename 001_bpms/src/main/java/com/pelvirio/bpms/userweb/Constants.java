/*
 * Session attribute keys for the logged-in user and the current work item.
 */
package com.pelvirio.bpms.userweb;

public class Constants {

	public static final String SESSION_KEY_LOGIN_USER = "session_key_login_user";
	public static final String SESSION_KEY_WORKITEM_ID = "session_key_workitem_id";
}
