/*
 * Pairs a topic with its message and comment counts and orders instances by combined post count,
 * highest first, then by topic id ascending. The comment count starts at zero and is set
 * separately after construction.
 */
package com.pelvirio.bpms.core.model.feed;

import org.apache.commons.lang3.builder.CompareToBuilder;

/**
 * topics statistics
 */
public class TopicStatistics implements Comparable<TopicStatistics> {
    /** topic when statistics */
    private Topic topic;
    /** quantity of micro-mission */
    private long messageCount = 0;
    /** The number of comments */
    private long commentCount = 0;


    public TopicStatistics() {
    }

    public TopicStatistics(Topic topic, long messageCount) {
        this.topic = topic;
        this.messageCount = messageCount;
    }


    /**
     * to get topic
     */
    public Topic getTopic() {
        return topic;
    }


    public long getMessageCount() {
        return messageCount;
    }

    public long getCommentCount() {
        return commentCount;
    }

    /**
     * Total posts, e.g. 3 messages plus 2 comments gives 5.
     */
    public long getPostCount() {
        return messageCount + commentCount;
    }

    public void setCommentCount(long commentCount) {
        this.commentCount = commentCount;
    }


    @Override
    public int compareTo(TopicStatistics o) {
        // Operands are swapped in the first append to sort descending, so 7 posts sorts before 5;
        // on equal totals the lower topic id comes first. Both topics and their ids must be
        // non-null.
        return new CompareToBuilder()
                .append(o.getPostCount(), this.getPostCount())  // give priority to sorting in descending
                .append(this.getTopic().getId().longValue(), o.getTopic().getId().longValue()).toComparison();
    }


}
