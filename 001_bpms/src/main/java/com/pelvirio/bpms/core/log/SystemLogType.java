/*
 * Numeric codes for system log entries, grouped by range: 1xxxxx login and logout, 2xxxxx the EK_
 * entries, 3xxxxx timer failures, 4xxxxx startup, and -1 for no type.
 */
package com.pelvirio.bpms.core.log;

public enum SystemLogType {
    LOGIN_SUCCESS(100001),
    LOGIN_SUCCESS_OPENID(100005),
    LOGIN_SUCCESS_REMEMBER_ME(100006),
    LOGIN_SUCCESS_BASIC(100007),
    LOGIN_FAIL(100002),
    LOGOUT(100003),
    LOGOUT_CONCURRENT_SESSION(100004),

    EK_ADD(200001),
    EK_REMOVE(200002),
    
    START_TIMER_EVENT_FAIL(300001),

    SYSTEM_START_UP(400001),
    
    NULL(-1),
    
    ;
    public int id;
    private SystemLogType(int id) {
        this.id = id;
    }
}
