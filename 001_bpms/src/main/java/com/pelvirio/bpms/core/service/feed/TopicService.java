/*
 * Computes per-topic message and comment counts from a cutoff one month back and caches the first
 * ten entries, with the run time and cutoff, for the getters. calcStatistics loads message counts,
 * fetches comment counts for those topics, merges them by topic id, sorts, then stores the
 * results; the getters return null until a run finds data.
 */
package com.pelvirio.bpms.core.service.feed;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.dao.feed.TopicStatisticsDao;
import com.pelvirio.bpms.core.model.feed.Topic;
import com.pelvirio.bpms.core.model.feed.TopicStatistics;
import com.pelvirio.bpms.util.CurrentTimestamp;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class TopicService {
    @Autowired
    private TopicStatisticsDao topicStatisticsDao;
    
    /**
     * Replaced only by a calcStatistics run that finds at least one message count.
     */
    private List<TopicStatistics> statistics;
    private Timestamp calcTimestamp;
    private Timestamp calcFrom;
    
    public List<TopicStatistics> getStatistics() {
        return statistics;
    }

    public Timestamp getCalcTimestamp() {
        return calcTimestamp;
    }

    public Timestamp getCalcFrom() {
        return calcFrom;
    }
    
    @Transactional(readOnly = true)
    public List<TopicStatistics> calcStatistics() {
        CurrentTimestamp now = new CurrentTimestamp();
        Timestamp oneMonthAgo = now.addMonths(-1).getFirstTimeInDate();
        
        List<TopicStatistics> statsList = topicStatisticsDao.findMessageCounts(oneMonthAgo);
        
        // Returns early without querying comments, leaving any earlier cached results unchanged.
        if (statsList.size() == 0) {
            return statsList;
        }
        
        // Lazy view mapping each entry to its topic, passed to the comment query.
        List<Topic> topics = Lists.transform(statsList, new Function<TopicStatistics, Topic>() {
            @Override
            public Topic apply(TopicStatistics input) {
                return input.getTopic();
            }
        });
        
        for (TopicStatistics aStats : topicStatisticsDao.findCommentCounts(oneMonthAgo, topics)) {
            for (TopicStatistics stats : statsList) {
                // Compares numeric id values. The comment count comes from getMessageCount of the
                // comment row. Unmatched topics keep their existing comment count.
                if (stats.getTopic().getId().longValue() == aStats.getTopic().getId().longValue()) {
                    stats.setCommentCount(aStats.getMessageCount());
                    break;
                }
            }
        }
        
        // Sorts by TopicStatistics' natural ordering before the first ten are kept.
        Collections.sort(statsList);
        
        statistics = Lists.newArrayList(Iterables.limit(statsList, 10));
        calcTimestamp = now;
        calcFrom = oneMonthAgo;
        
        return statistics;
    }
}
