/*
 * Persists a system-wide authority grant, one of three Type values, under a sequence-generated id,
 * and passes itself to the SystemAuthorityEventHandler bean after a committed insert, update or
 * delete. Type renders as a localized message for the current locale, and grants sort by id.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.observer.SystemAuthorityEventHandler;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;

import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.springframework.context.MessageSource;

@Entity
@Table(name = "system_authority")
public class SystemAuthority
		extends AbstractAuthority
		implements Comparable<SystemAuthority> {

	@Id
	@SequenceGenerator(name = "system_authority_id_seq_gen", sequenceName = "system_authority_id_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "system_authority_id_seq_gen")
	private Long id;

	@Column(name = "authority", nullable = false)
	private Type authority;

	/**
	 * toString はメッセージに基づいた値に変換
	 */
	public enum Type {
		SYSTEM_ADMINISTRATOR,
		PROCESS_MODEL_CREATOR,
		USER_GROUP_ADMINISTRATOR;

		@Override
		public String toString() {
			// Needs a current context to reach the message source, so this toString cannot run
			// without one.
			MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext().getApplicationContext();
			Locale locale = QbpmConfiguration.getLocale();
			return messageSource.getMessage(messageKey(), null, locale);
		}

		public String messageKey() {
			// The key is a fixed prefix plus the constant name, e.g. PROCESS_MODEL_CREATOR gives
			// "label.SystemAuthority.Type.PROCESS_MODEL_CREATOR".
			return new StringBuilder("label.SystemAuthority.Type.").append(name()).toString();
		}
	}

	// getter and setter
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Type getAuthority() {
		return authority;
	}

	public void setAuthority(Type authority) {
		this.authority = authority;
	}

	@Override
	public String toString() {
		// Concatenating authority calls Type.toString, so this output is localized and also needs
		// a current context.
		return getId() + " " + authority;
	}

	@Override
	public int compareTo(SystemAuthority o) {
		// Both grants must have ids; a null id on this grant throws NullPointerException.
		return this.getId().compareTo(o.getId());
	}

	@PostCommitInsert
	@PostCommitDelete
	@PostCommitUpdate
	public void afterCommit() {
		QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
		// The handler runs only when a current context exists; otherwise the commit passes without
		// notification.
		if (context != null) {
			SystemAuthorityEventHandler eventHandler = QbpmConfiguration.getApplicationContext().getBean(SystemAuthorityEventHandler.class);
			eventHandler.afterCommit(this);
		}
	}
}
