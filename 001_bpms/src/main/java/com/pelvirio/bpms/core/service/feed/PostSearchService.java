/*
 * Searches feed posts older than a timestamp whose context contains every given keyword. Messages
 * and comments are queried separately with the same JPQL tail and parameter map, each capped at
 * the limit. The two lists are then merged, sorted newest first and cut to the limit again, so at
 * most limit posts come back.
 */
package com.pelvirio.bpms.core.service.feed;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelvirio.bpms.core.model.feed.Comment;
import com.pelvirio.bpms.core.model.feed.Message;
import com.pelvirio.bpms.core.model.feed.Post;
import com.pelvirio.bpms.jpa.JpaUtils;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.commons.lang3.builder.CompareToBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.jpa.JpaCallback;
import org.springframework.orm.jpa.JpaTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PostSearchService {

	private static final Logger logger = LoggerFactory.getLogger(PostSearchService.class);

	@Autowired
	private EntityManagerFactory entityManagerFactory;

	private JpaTemplate getJpaTemplate() {
		return new JpaTemplate(this.entityManagerFactory);
	}

	@Transactional(readOnly = true)
	public List<Post> searchPosts(final Timestamp to, final String[] keywords, final Integer limit) {

		Map<String, Object> params = Maps.newHashMap();

		StringBuilder jpql = new StringBuilder();
		jpql.append(" where p.timestamp < :to");
		params.put("to", to);

		for (int i = 0; i < keywords.length; i++) {
			// Each keyword adds an AND clause, so a post must match all of them; with no keywords
			// only the timestamp filter applies. Backslash is declared as the LIKE escape for the
			// encoded keyword.
			jpql.append(" and p.context like :keyword").append(i).append(" escape '\\'");
			params.put("keyword" + i, "%" + JpaUtils.encodeLikeExpression(keywords[i]) + "%");
		}
		jpql.append(" order by p.timestamp desc");

		// The cap applies per entity type, so with a limit of 10 up to 20 rows may be loaded
		// before merging.
		List<Message> messages = findPosts("select p from Message p" + jpql.toString(), params, limit);

		List<Comment> comments = findPosts("select p from Comment p" + jpql.toString(), params, limit);

		List<Post> posts = Lists.newArrayList();
		posts.addAll(messages);
		posts.addAll(comments);

		Collections.sort(posts, new Comparator<Post>() {
			@Override
			public int compare(Post arg0, Post arg1) {
				// The comparison is negated to sort newest first; CompareToBuilder ranks a null
				// timestamp lowest, so after negation it sorts last.
				return new CompareToBuilder().append(arg0.getTimestamp(), arg1.getTimestamp()).toComparison() * -1;
			}
		});

		if (limit != null) {
			// Needed because the merged list can hold up to twice the limit; with a null limit
			// every match is returned.
			posts = Lists.newArrayList(Iterables.limit(posts, limit));
		}

		return posts;
	}

	/**
	 * The entity type comes only from the JPQL, so the cast to T is unchecked and the caller must
	 * pick T to match.
	 */
	private <T extends Post> List<T> findPosts(final String jpql, final Map<String, Object> params, final Integer limit) {

		if (logger.isInfoEnabled()) {
			logger.info(jpql);
		}

		return (List<T>) getJpaTemplate().executeFind(new JpaCallback() {

			@Override
			@SuppressWarnings("unchecked")
			public Object doInJpa(EntityManager em) throws PersistenceException {
				Query query = em.createQuery(jpql);

				if (limit != null) {
					// The result window starts at the first row; with no limit all matching rows
					// are fetched.
					query.setFirstResult(0);
					query.setMaxResults(limit);
				}

				for (Map.Entry<String, Object> param : params.entrySet()) {
					query.setParameter(param.getKey(), param.getValue());
				}

				return query.getResultList();
			}
		});
	}

}
