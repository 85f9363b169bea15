/*
 * Grants one authority type on a process model info record, stored in process_authority with ids
 * drawn from its own sequence. The Type enum renders itself through localized message labels.
 * After a commit that inserts, updates or deletes a row, afterCommit passes the entity to the
 * ProcessAuthorityEventHandler bean, but only when a current context exists.
 */
package com.pelvirio.bpms.core.model;

import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.observer.ProcessAuthorityEventHandler;
import com.pelvirio.bpms.hibernate.PostCommitDelete;
import com.pelvirio.bpms.hibernate.PostCommitInsert;
import com.pelvirio.bpms.hibernate.PostCommitUpdate;

import java.util.Locale;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.springframework.context.MessageSource;

@Entity
@Table(name="process_authority")        // process_authority_id_seq
public class ProcessAuthority extends AbstractAuthority {

	/**
	 * allocationSize 1 takes each id straight from the sequence instead of reserving a block of
	 * values.
	 */
	@Id
	@SequenceGenerator(name="process_authority_id_seq_gen", sequenceName="process_authority_id_seq", allocationSize=1)
	@GeneratedValue(strategy=GenerationType.SEQUENCE,generator="process_authority_id_seq_gen")
	private Long id;

	@ManyToOne(targetEntity=ProcessModelInfo.class)
	@JoinColumn(name="process_model_info_id", referencedColumnName="id", nullable=false)
	private ProcessModelInfo processModelInfo;

	/**
	 * Stored as the ordinal, so the Type constants must keep their order.
	 */
	@Column(nullable=false)
	@Enumerated
	private Type authority;

	public static enum Type {
		PROCESS_MODEL_MANAGER,            // 企業内のプロセスを登録削除できるユーザ（のロール）です
		PROCESS_INSTANCE_MANAGER,        // 企業内のプロセスの途中経過の状態を閲覧します。途中状態のプロセスデータを編集できたり、
										 // 強制的に削除できるなど、業務オーナーとしてデータ復旧作業を担当したりします。
		PROCESS_DATA_HISTORY_VIEWER,    // 企業内のプロセスデータ履歴(参考)を閲覧できるユーザ（のロール）です
		PROCESS_HISTORY_VIEWER,            // 企業内のプロセス履歴(参考)を閲覧できるユーザです
		;

		/**
		 * Looks up the label for messageKey() in the current application context with the
		 * configured locale. It needs a current context, and any string concatenation of a Type
		 * goes through this lookup.
		 */
		public String toString() {
			MessageSource messageSource = QbpmConfiguration.getCurrentQbpmContext().getApplicationContext();
			Locale locale = QbpmConfiguration.getLocale();
			return messageSource.getMessage(messageKey(), null, locale);
		}

		/**
		 * Example: PROCESS_MODEL_MANAGER gives label.ProcessAuthority.Type.PROCESS_MODEL_MANAGER.
		 */
		public String messageKey() {
			return new StringBuilder("label.ProcessAuthority.Type.").append(this.name()).toString();
		}

	};

	/**
	 * Holds three of the four types; PROCESS_HISTORY_VIEWER is not included.
	 */
	public static final Type[] INITIAL_PROCESS_AUTHORITY = {
		Type.PROCESS_MODEL_MANAGER,
		Type.PROCESS_INSTANCE_MANAGER,
		Type.PROCESS_DATA_HISTORY_VIEWER
	};

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public ProcessModelInfo getProcessModelInfo() {
		return processModelInfo;
	}

	public void setProcessModelInfo(ProcessModelInfo processModelInfo) {
		this.processModelInfo = processModelInfo;
	}

	public Type getAuthority() {
		return authority;
	}

	public void setAuthority(Type authority) {
		this.authority = authority;
	}


	/**
	 * Concatenation calls Type.toString, so this also needs a current context whenever authority
	 * is not null.
	 */
	public String toString() {
		return processModelInfo +"\t"+ authority;
	}



	@PostCommitInsert
	@PostCommitDelete
	@PostCommitUpdate
	public void afterCommit() {
        QbpmContext context = QbpmConfiguration.getCurrentQbpmContext();
        // The handler is skipped when no context is current.
        if (context != null) {
            ProcessAuthorityEventHandler eventHandler = QbpmConfiguration.getApplicationContext().getBean(ProcessAuthorityEventHandler.class);
            eventHandler.afterCommit(this);
        }
	}

}
