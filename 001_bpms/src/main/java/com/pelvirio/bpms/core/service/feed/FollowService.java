package com.pelvirio.bpms.core.service.feed;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.feed.FollowDao;
import com.pelvirio.bpms.core.dao.feed.TopicDao;
import com.pelvirio.bpms.core.dao.feed.TopicFollowDao;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Follow;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.model.feed.TopicFollow;
import com.pelvirio.bpms.core.model.observer.AbstractObserver;
import com.pelvirio.bpms.core.model.observer.QuserEventHandler;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class FollowService {

  @Autowired
  private FollowDao followDao;

  @Autowired
  private QuserDao quserDao;

  @Autowired
  private TopicDao topicDao;

  @Autowired
  private TopicFollowDao topicFollowDao;

  @Autowired
  private QuserEventHandler quserEventHandler;

  /**
   * Observer that runs deleteByQuser before a Quser is removed, so the user's Follow and
   * TopicFollow rows are removed first.
   */
  public class QuserObserver extends AbstractObserver<Quser> {
    @Override
    public void beforeRemove(Quser subject) {
      deleteByQuser(subject);
    }
  }

  @PostConstruct
  public void init() {
    // Registered once at startup; without this, removing a user never reaches deleteByQuser.
    quserEventHandler.addObserver(new QuserObserver());
  }

  /**
   * 判断当前用户是否和指定用户集合存在关注关系，存在关注关系，isFollowing为true,否则为false
   *
   * @param quser          当前用户
   * @param targetQuserIds 指定用户集合
   * @return 关联关系
   */
  @Transactional(readOnly = true)
  public Map<Long, Boolean> isFollowing(Quser quser, List<Long> targetQuserIds) {
    Map<Long, Boolean> following = Maps.newLinkedHashMap();
    // One id means one queryByBoth lookup. Otherwise all followees load once and each id is
    // checked against them. An empty list takes this second path and returns an empty map.
    if (targetQuserIds.size() == 1) {
      Quser target = quserDao.find(targetQuserIds.get(0));
      // An id with no user maps to false rather than failing.
      if (target == null) {
        following.put(targetQuserIds.get(0), Boolean.FALSE);
        return following;
      }
      Follow follow = followDao.queryByBoth(quser, target);
      following.put(targetQuserIds.get(0), (follow != null));
      return following;
    } else {
      List<Follow> followees = followDao.findByFollower(quser);
      // A lazy view over the DAO list, so each contains call scans every followee. Duplicate
      // target ids collapse to one key, and the map keeps first-seen order.
      List<Long> followeeIds = Lists.transform(followees, new Function<Follow, Long>() {
        @Override
        public Long apply(Follow input) {
          return input.getFollowee().getId();
        }
      });
      for (Long targetQuserId : targetQuserIds) {
        if (followeeIds.contains(targetQuserId)) {
          following.put(targetQuserId, Boolean.TRUE);
        } else {
          following.put(targetQuserId, Boolean.FALSE);
        }
      }
      return following;
    }
  }

  /**
   * Add a follow relation
   *
   * @param follower      follower
   * @param targetQuserId id of the user to follow who
   * @return null if targetQuserId does not exist, or follower is the same as targetQuser. Otherwise a Follow object will
   * be returned whose followee & follower must be correct
   */
  @Transactional
  public Follow follow(Quser follower, Long targetQuserId) {
    // Compares primitive values because == on two Long objects compares references. A null id on
    // either side throws here.
    if (targetQuserId.longValue() == follower.getId().longValue()) {
      return null; // can not follow yourself
    }
    Quser target = quserDao.find(targetQuserId);
    if (target == null) {
      return null;
    }
    Follow follow = followDao.queryByBoth(follower, target);
    // Following twice returns the existing relation instead of persisting a second row.
    if (follow != null) {
      return follow;
    }
    follow = new Follow(follower, target);
    followDao.persist(follow);
    return follow;
  }

  /**
   * Remove a follow relation
   *
   * @param follower      follower
   * @param targetQuserId id of the user to unfollow who
   * @return null when targetQuserId does not exist, follower is the same as targetQuser, or no follow relation exists.
   * Otherwise the removed Follow object will be returned
   */
  @Transactional
  public Follow unfollow(Quser follower, Long targetQuserId) {
    // Same guards as follow, and a missing relation also yields null.
    if (targetQuserId.longValue() == follower.getId().longValue()) {
      return null;
    }
    Quser target = quserDao.find(targetQuserId);
    if (target == null) {
      return null;
    }
    Follow follow = followDao.queryByBoth(follower, target);
    if (follow == null) {
      return null;
    }
    followDao.remove(follow);
    return follow;
  }

  @Transactional(readOnly = true)
  public List<Quser> findFollower(Quser quser) {
    List<Follow> followers = followDao.findByFollowee(quser);
    // The result is a lazy view, so getFollower is applied on each access, not copied once.
    return Lists.transform(followers, new Function<Follow, Quser>() {
      @Override
      public Quser apply(Follow input) {
        return input.getFollower();
      }
    });
  }

  @Transactional(readOnly = true)
  public List<Quser> findFollowee(Quser quser) {
    List<Follow> followees = followDao.findByFollower(quser);
    return Lists.transform(followees, new Function<Follow, Quser>() {
      @Override
      public Quser apply(Follow input) {
        return input.getFollowee();
      }
    });
  }

  @Transactional(readOnly = true)
  public boolean isFollowingTopic(Quser quser, String topicName) {
    Topic topic = topicDao.queryByName(topicName);
    return topic != null && topicFollowDao.queryByBoth(quser, topic) != null;
  }

  /**
   * Follows a topic by name. An unknown name is stored as a new Topic, as posting it would do;
   * following twice returns the existing relation.
   */
  @Transactional
  public TopicFollow followTopic(Quser follower, String topicName) {
    Topic topic = topicDao.queryByName(topicName);
    if (topic == null) {
      topic = new Topic(topicName);
      topicDao.persist(topic);
    }
    TopicFollow follow = topicFollowDao.queryByBoth(follower, topic);
    if (follow != null) {
      return follow;
    }
    follow = new TopicFollow(follower, topic);
    topicFollowDao.persist(follow);
    return follow;
  }

  /**
   * @return null when the topic does not exist or is not followed. Otherwise the removed TopicFollow
   */
  @Transactional
  public TopicFollow unfollowTopic(Quser follower, String topicName) {
    Topic topic = topicDao.queryByName(topicName);
    if (topic == null) {
      return null;
    }
    TopicFollow follow = topicFollowDao.queryByBoth(follower, topic);
    if (follow == null) {
      return null;
    }
    topicFollowDao.remove(follow);
    return follow;
  }

  @Transactional(readOnly = true)
  public List<Topic> findFollowTopic(Quser quser) {
    List<TopicFollow> follows = topicFollowDao.findByFollower(quser);
    return Lists.transform(follows, new Function<TopicFollow, Topic>() {
      @Override
      public Topic apply(TopicFollow input) {
        return input.getTopic();
      }
    });
  }

  void deleteByQuser(Quser quser) {
    followDao.removeByQuser(quser);
    topicFollowDao.removeByQuser(quser);
  }

}
