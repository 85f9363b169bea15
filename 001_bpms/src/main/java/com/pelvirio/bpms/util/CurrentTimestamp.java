/*
 * A Timestamp set to the current millisecond when it is built. The addDays and addMonths methods
 * return a new AddableTimestamp shifted through DateUtils and leave this one unchanged.
 */
package com.pelvirio.bpms.util;

import java.sql.Timestamp;

import org.apache.commons.lang.time.DateUtils;

/**
 * 現在時刻（ミリ秒）の Timestamp。
 */
public class CurrentTimestamp extends Timestamp {
    public CurrentTimestamp() {
        super(System.currentTimeMillis());
    }

    public AddableTimestamp addDays(int amount) {
        return new AddableTimestamp(DateUtils.addDays(this, amount).getTime());
    }

    public AddableTimestamp addMonths(int amount) {
        return new AddableTimestamp(DateUtils.addMonths(this, amount).getTime());
    }
}
