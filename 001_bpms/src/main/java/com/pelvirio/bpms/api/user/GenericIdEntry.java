/*
 * Wraps one id as text, checked to be non-null and a positive long under the message InvalidId
 * (code 10001), and offers it as a Long through getIdAsLong.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.api.PositiveLong;
import com.pelvirio.bpms.util.StringUtils;

import javax.validation.constraints.NotNull;

public class GenericIdEntry {

    @NotNull(message = "InvalidId")
    @PositiveLong(message = "InvalidId")
    private String id;

    public GenericIdEntry() {
    }

    public GenericIdEntry(String id) {
        this.id = id;
    }

    public Long getIdAsLong() {
        return StringUtils.asLong(id);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
