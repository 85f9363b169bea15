/*
 * Common read interface over feed messages and comments; getMessageId gives the owning message.
 */
package com.pelvirio.bpms.core.model.feed;

import java.sql.Timestamp;

public interface Post {

    public Long getId();

    public Long getMessageId();

    public Long getQuserId();

    public String getQuserName();

    public String getContext();

    public String getParsedContext();

    public Timestamp getTimestamp();
}
