/*
 * Storage contract for queued EmailMessage records: insert on enqueue, lists of sent and unsent
 * messages, status updates and deletion.
 */
package com.pelvirio.bpms.mail;

import java.util.Date;
import java.util.List;

public interface EmailMessageDao {

	public void insert(EmailMessage message);

	public List<EmailMessage> getUnsent();

	public List<EmailMessage> getSent();

	public void delete(EmailMessage message);

	public void deleteAll();

	public void update(Long id, int attempts, boolean succeeded, Date sent);
}
