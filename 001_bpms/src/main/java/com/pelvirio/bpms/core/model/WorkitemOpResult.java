/*
 * Records the outcome of an operation on one workitem: its id, a success flag, a view of the
 * workitem when one was supplied, and an error entry on failure. Results sort by workitem id.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.api.ErrorCode;
import com.pelvirio.bpms.api.ErrorEntry;

public class WorkitemOpResult implements Comparable<WorkitemOpResult> {

    private long workitemId = -1;
    private boolean success = true;
    /**
     * Stays null when the result is built from an id alone.
     */
    private WorkitemView workitemView = null;
    private ErrorEntry error = null;

    @Override
    public int compareTo(WorkitemOpResult o) {
        // Orders by ascending id, e.g. ids 3 and 7 give 3 - 7 = -4, so -1.
        if (workitemId - o.getWorkitemId() < 0) {
            return -1;
        } else if (workitemId == o.getWorkitemId()) {
            return 0;
        } else {
            return 1;
        }
    }

    public WorkitemOpResult(long id) {
        this.workitemId = id;
        this.success = true;
    }

    public WorkitemOpResult(Workitem workitem) {
        this.workitemId = workitem.getId();
        this.workitemView = new WorkitemView(workitem);
        this.success = true;
    }

    public WorkitemOpResult(long id, ErrorCode errorCode) {
        // Delegating first sets success to true, so the flag must be set to false afterwards.
        this(id);
        this.error = buildErrorEntry(errorCode);
        this.success = false;
    }

    public WorkitemOpResult(Workitem workitem, ErrorCode errorCode) {
        this(workitem);
        this.error = buildErrorEntry(errorCode);
        this.success = false;
    }

    private ErrorEntry buildErrorEntry(ErrorCode errorCode) {
        // Pairs the code's number with its enum constant name, passing null as the third argument.
        return new ErrorEntry(errorCode.getCode(), errorCode.name(), null);
    }

    public long getWorkitemId() {
        return workitemId;
    }

    public WorkitemView getWorkitem() {
        return workitemView;
    }

    public boolean isSuccess() {
        return success;
    }

    public ErrorEntry getError() {
        return error;
    }
}
