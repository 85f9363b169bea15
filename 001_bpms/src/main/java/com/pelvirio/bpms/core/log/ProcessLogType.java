/*
 * Numeric codes for process log entries, grouped by ten-thousand ranges: 1xxxx for process
 * instances, 2xxxx for workitems, 3xxxx for tokens, and 4xxxx for intermediate events.
 */
package com.pelvirio.bpms.core.log;

public enum ProcessLogType {
    PROCESS_INSTANCE_START(10001),
    PROCESS_INSTANCE_FINISH(10002),
    PROCESS_INSTANCE_TERMINATED(10003),
    /**
     * Failure codes sit at the top of their range (19999, 29999, 39999, 49999), apart from the
     * normal steps that count up from 1.
     */
    PROCESS_INSTANCE_FAIL(19999),
    PROCESS_INSTANCE_DELETE(19998),

    WORKITEM_CREATE(20001),
    WORKITEM_OFFER(20002),
    WORKITEM_ALLOCATE(20003),
    WORKITEM_START(20004),
    WORKITEM_FINISH(20005),
    WORKITEM_SUSPEND(20006),
    WORKITEM_RESUME(20007),
    WORKITEM_ALLOCATE_CANCEL(20008),
    WORKITEM_FAIL(29999),

    TOKEN_ENTER(30001),
    TOKEN_TASK_WAIT(30002),
    TOKEN_LEAVE_NODE(30003),
    TOKEN_FINISH(30004),
    TOKEN_REPLACE(30005),
    TOKEN_FAIL(39999),
    
    EVENT_INSTANCE_INTERMEDIATE_START(40001),
    EVENT_INSTANCE_INTERMEDIATE_FINISH(40002),
    EVENT_INSTANCE_INTERMEDIATE_FAIL(49999),

    /**
     * -1 is the type that both loggers stamp on a new record before the caller's real type is set.
     */
    NULL(-1),
    ;
    public int id;
    private ProcessLogType(int id) {
        this.id = id;
    }
}
