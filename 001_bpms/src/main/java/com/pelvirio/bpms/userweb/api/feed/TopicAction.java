/*
 * Lets the user behind the current API key check, follow, unfollow or list followed topics. Each
 * action passes the user from getQuser to FollowService, and all but the listing also pass the
 * topic name from setName, which must therefore be called first. The answer goes into a field that
 * the matching getter exposes. follow and unfollow both write the same follow field.
 */
package com.pelvirio.bpms.userweb.api.feed;

import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.model.feed.TopicFollow;
import com.pelvirio.bpms.core.service.feed.FollowService;
import com.pelvirio.bpms.web.ApiActionSupport;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("api-feed-topicAction")
@Scope("request")
public class TopicAction extends ApiActionSupport {

    @Autowired
    private FollowService followService;

    private String name;
    private TopicFollow follow;
    /**
     * Stays false until check runs.
     */
    private boolean following;
    private List<Topic> topics;

    /**
     * Check if an apikey's user follows a topic.
     */
    public String check() {
        following = followService.isFollowingTopic(getQuser(), name);
        return "success";
    }

    /**
     * フォロー依頼する。
     * Send a follow request.
     */
    public String follow() {
        follow = followService.followTopic(getQuser(), name);
        return "success";
    }

    /**
     * フォロー依頼をキャンセル。
     * Cancel a follow for topic.
     */
    public String unfollow() {
        follow = followService.unfollowTopic(getQuser(), name);
        return "success";
    }

    /**
     * フォローしているトピックを取得する。
     * Find out topics which an apikey's quser follows.
     */
    public String findFollowTopic() {
        // Needs only the user; any name set is ignored here.
        topics = followService.findFollowTopic(getQuser());
        return "success";
    }

    public TopicFollow getFollow() {
        return follow;
    }

    public boolean isFollowing() {
        return following;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public void setName(String name) {
        this.name = name;
    }
}
