/*
 * Declares the data-access operations for feed messages on top of the generic JPA DAO keyed by
 * Long. Four page-based timeline queries take a page number, a page size, a topic, user or group,
 * and a timestamp. A fifth filters a topic timeline by message type. Two merge operations take an
 * owner id and a new name, and each returns an Integer.
 */
package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.sql.Timestamp;
import java.util.List;

public interface MessageDao extends GenericJpaDao<Message, Long> {

    public List<Message> pageFindInTopicTimeline(int page, int size, Topic topic, Timestamp timestamp);

    public List<Message> pageFindByTypeInTopicTimeline(int page, int size, Topic topic, Message.Type type);

    public List<Message> pageFindInQuserTimeline(int page, int size, Quser quser, Timestamp timestamp);

    public List<Message> pageFindInQgroupTimeline(int page, int size, Qgroup qgroup, Timestamp timestamp);

    public List<Message> pageFindLikedInTimeline(int page, int size, Quser quser, Timestamp timestamp);

    public Integer mergeQuserName(Long quserId, String quserName);

    public Integer mergeQgroupName(Long qgroupId, String qgroupName);
}
