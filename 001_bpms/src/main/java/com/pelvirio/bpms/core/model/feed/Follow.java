/*
 * JPA entity recording that one user follows another, stored in feed_follow. Both sides are
 * required many-to-one joins to the users' id column, and the values are set only through the
 * two-argument constructor or by JPA, because there are no setters.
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
 * フォロー
 */
@Entity
@Table(name = "feed_follow")
public class Follow implements Serializable{
	/** serialVersionUID */
	private static final long serialVersionUID = Long
			.parseLong("$Rev: 14533 $".split(" ")[1]);

	@Id
    @GeneratedValue
    private Long id;

	/**
	 * Required join through follower_id; following the constructor's argument order, this is the
	 * user who follows.
	 */
	@ManyToOne(targetEntity = Quser.class)
    @JoinColumn(name = "follower_id", referencedColumnName="id", nullable = false)
    private Quser follower;

	@ManyToOne(targetEntity = Quser.class)
    @JoinColumn(name = "followee_id", referencedColumnName="id", nullable = false)
    private Quser followee;

    public Follow() {
    }

    public Follow(Quser follower, Quser followee) {
        this.follower = follower;
        this.followee = followee;
    }

    public Quser getFollower() {
        return follower;
    }

    public Quser getFollowee() {
        return followee;
    }
}
