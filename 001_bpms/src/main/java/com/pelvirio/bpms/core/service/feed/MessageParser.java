/*
 * Finds @[name] user mentions, %[name] group mentions and #topic tags in message text and resolves
 * each one through the DAOs. User and group mentions are kept only when the lookup finds them.
 * Topic names that are not found are created and persisted, so parseTopics writes to the store.
 * Each pattern consumes one whitespace character before its marker, so the input is padded with a
 * leading space to let a marker at the very start of the text match.
 */
package com.pelvirio.bpms.core.service.feed;

import com.google.common.collect.Lists;
import com.pelvirio.bpms.core.dao.QgroupDao;
import com.pelvirio.bpms.core.dao.QuserDao;
import com.pelvirio.bpms.core.dao.feed.TopicDao;
import com.pelvirio.bpms.core.model.Qgroup;
import com.pelvirio.bpms.core.model.Quser;
import com.pelvirio.bpms.core.model.feed.Topic;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * parser.
 */
@Component
public class MessageParser {

  /**
   * The bracketed name is matched lazily up to the first ']' and may contain plain spaces but no
   * tabs or newlines, so "hi @[bcd .efg] ok" yields "bcd .efg".
   */
  private static final Pattern MENTION_PATTERN = Pattern.compile("\\p{javaWhitespace}@\\[([ \\S]+?)\\]"); // @[mention]
  private static final Pattern MENTION_QGROUP_PATTER = Pattern.compile("\\p{javaWhitespace}%\\[([ \\S]+?)\\]"); // %[name]

  /**
   * A topic runs up to the next whitespace, so punctuation stays in it: "see #a,b now" yields
   * "a,b".
   */
  private static final Pattern TOPIC_PATTERN = Pattern.compile("\\p{javaWhitespace}#([^\\p{javaWhitespace}]+)"); // #topic

  @Autowired
  private QuserDao quserDao;

  @Autowired
  private QgroupDao qgroupDao;

  @Autowired
  private TopicDao topicDao;

  /**
   * parse mention content,e.g: @[abc.efg] @[bcd .efg] text => [abc.efg,bcd .efg]
   *
   * @param context content to be parsed
   * @return mentioned qusers
   */
  public List<Quser> parseMention(String context) {
    List<String> mentions = Lists.newArrayList();
    // The text "@[a]" alone matches only because of the added leading space. "@[a]@[b]" yields
    // just "a", since the second marker has no whitespace before it.
    Matcher matcher = MENTION_PATTERN.matcher(' ' + context + ' ');
    while (matcher.find()) {
      mentions.add(matcher.group(1));
    }
    List<Quser> qusers = Lists.newArrayList();
    for (String mention : mentions) {
      List<Quser> someQusers = quserDao.findByName(mention);
      // A name that matches no user or more than one user is dropped, so ambiguous mentions are
      // ignored. A name repeated in the text adds the same user again.
      if (someQusers.size() != 1) continue;
      qusers.add(someQusers.get(0));
    }
    return qusers;
  }

  /**
   * parse qgroup mention content,e.g: %[abc.efg] %[bcd .efg] %[tadfasd] text => [abc.efg,bcd .efg,tadfasd]
   *
   * @param context content to be parsed
   * @return mentioned qgroups
   */
  public List<Qgroup> parseQgroupMention(String context) {
    List<String> mentions = Lists.newArrayList();
    Matcher matcher = MENTION_QGROUP_PATTER.matcher(' ' + context + ' ');
    while (matcher.find()) {
      mentions.add(matcher.group(1));
    }
    List<Qgroup> qgroups = Lists.newArrayList();
    for (String mention : mentions) {
      // Unknown group names are skipped, and repeated names are not removed.
      Qgroup qgroup = qgroupDao.queryByName(mention);
      if (qgroup != null) {
        qgroups.add(qgroup);
      }
    }
    return qgroups;
  }

  /**
   * parse content & topics specified to get topics
   */
  public List<Topic> parseTopics(String context, List<String> topics) {
    List<Topic> topicList = Lists.newArrayList();
    Matcher matcher = TOPIC_PATTERN.matcher(' ' + context);
    while (matcher.find()) {
      String topicStr = matcher.group(1);
      addTopic(topicList, topicStr);
    }
    // Topics from the list are appended after those found in the text, with no de-duplication, so
    // the same name given both ways is added twice.
    if (topics != null) {
      for (String topicStr : topics) {
        addTopic(topicList, topicStr);
      }
    } else {
      return topicList;
    }
    return topicList;
  }

  /**
   * Looks the name up and, when it is absent, persists a new Topic, so every name passed in ends
   * up in the list.
   */
  private void addTopic(List<Topic> topicList, String topicStr) {
    Topic topic = topicDao.queryByName(topicStr);
    if (topic != null) {
      topicList.add(topic);
    } else {
      topic = new Topic(topicStr);
      topicDao.persist(topic);
      topicList.add(topic);
    }
  }

}
