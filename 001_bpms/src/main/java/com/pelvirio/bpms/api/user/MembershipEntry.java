/*
 * Describes one membership of a user in a group together with a role, holding both ids as text.
 * The validation messages map to codes 10002, 10003 and 10010. For JSON output the Long getters
 * are published under the names quserId and qgroupId while the String getters are hidden, so
 * responses carry the ids as numbers.
 */
package com.pelvirio.bpms.api.user;

import com.pelvirio.bpms.api.CheckRole;
import com.pelvirio.bpms.api.PositiveLong;
import com.pelvirio.bpms.util.StringUtils;

import javax.validation.constraints.NotNull;

import org.apache.struts2.json.annotations.JSON;

public class MembershipEntry {

    @NotNull(message = "InvalidQuserId")
    @PositiveLong(message = "InvalidQuserId")
    private String quserId;

    @NotNull(message = "InvalidQgroupId")
    @PositiveLong(message = "InvalidQgroupId")
    private String qgroupId;

    /**
     * Has no NotNull, so whether a missing role passes is decided by CheckRole alone.
     */
    @CheckRole(message = "InvalidRole")
    private String role;

    public MembershipEntry() {
    }

    public MembershipEntry(String quserId, String qgroupId, String role) {
        this.quserId = quserId;
        this.qgroupId = qgroupId;
        this.role = role;
    }

    @JSON(name = "quserId")
    public Long getQuserIdAsLong() {
        return StringUtils.asLong(quserId);
    }

    @JSON(name = "qgroupId")
    public Long getQgroupIdAsLong() {
        return StringUtils.asLong(qgroupId);
    }

    public void setQuserId(String quserId) {
        this.quserId = quserId;
    }
    public void setQgroupId(String qgroupId) {
        this.qgroupId = qgroupId;

    }
    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    @JSON(serialize = false)
    public String getQuserId() {
        return quserId;
    }

    @JSON(serialize = false)
    public String getQgroupId() {
        return qgroupId;
    }

}
