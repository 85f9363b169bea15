/*
 * Persists one user's follow of one topic as a row linking a follower to a topic; both links are
 * set through the constructor and are only read afterwards.
 */
package com.pelvirio.bpms.core.model.feed;

import com.pelvirio.bpms.core.model.Quser;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * 话题跟随
 */
@Entity
@Table(name = "feed_topic_follow")
public class TopicFollow implements Serializable {

    /**
     * The UID is the second space-separated token of the string parsed as a long, here 14533; a
     * non-numeric token would make class initialisation fail.
     */
    private static final long serialVersionUID = Long.parseLong("$Rev: 14533 $".split(" ")[1]);

    @Id
    @GeneratedValue
    private Long id;

    /** 跟随用户 */
    @ManyToOne(targetEntity=Quser.class)
    @JoinColumn(name = "follower_id", referencedColumnName = "id", nullable = false)
    private Quser follower;

    /** 跟随话题 */
    @ManyToOne(targetEntity=Topic.class)
    @JoinColumn(name = "topic_id", referencedColumnName = "id", nullable = false)
    private Topic topic;


    /**
     * JPA needs this no-argument constructor to create instances when loading rows.
     */
    public TopicFollow() {
    }

    public TopicFollow(Quser follower, Topic topic) {
        this.follower = follower;
        this.topic = topic;
    }



    public Quser getFollower() {
        return follower;
    }

    public Topic getTopic() {
        return topic;
    }
}
