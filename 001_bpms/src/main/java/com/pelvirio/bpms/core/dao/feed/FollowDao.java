/*
 * Declares Follow queries beyond the generic JPA DAO: the one record joining a follower to a
 * followee, each side's records, and a bulk removal keyed on one user.
 */
package com.pelvirio.bpms.core.dao.feed;

import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Follow;
import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

public interface FollowDao extends GenericJpaDao<Follow, Long> {

    public Follow queryByBoth(Quser follower, Quser followee);

    public List<Follow> findByFollowee(Quser followee);

    public List<Follow> findByFollower(Quser follower);

    public Integer removeByQuser(Quser quser);

}
