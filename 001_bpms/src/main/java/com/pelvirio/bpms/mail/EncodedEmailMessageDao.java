package com.pelvirio.bpms.mail;

import com.pelvirio.bpms.jpa.GenericJpaDao;

import java.util.List;

/**
 * Data access for the mail queue. findUnsent and removeAll run as the named queries
 * "EncodedEmailMessage.findUnsent" and "EncodedEmailMessage.removeAll".
 */
public interface EncodedEmailMessageDao extends GenericJpaDao<EncodedEmailMessage, Long> {

	/**
	 * Unsent messages tried fewer times than attemptCount, oldest first.
	 */
	List<EncodedEmailMessage> findUnsent(int attemptCount);

	/**
	 * Deletes every queued message and returns how many were deleted.
	 */
	Integer removeAll();
}
