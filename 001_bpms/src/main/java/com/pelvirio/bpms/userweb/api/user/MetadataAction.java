/*
 * Reads, writes and deletes one metadata entry by key for the current user through the user
 * context. Key and value arrive via the setters. get() stores the looked-up view for
 * getQuserMetadata(). set() and remove() change only the context and leave quserMetadata null. The
 * bean is request-scoped, so the setters must run before the call.
 */
package com.pelvirio.bpms.userweb.api.user;

import com.pelvirio.bpms.core.UserQbpmContext;
import com.pelvirio.bpms.core.model.QuserMetadataView;
import com.pelvirio.bpms.web.ApiActionSupport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Quser メタデータのセット／ゲット／削除などを行う画面 Action です。
 * 
 */
@Component("api-user-metadataAction")
@Scope("request")
public class MetadataAction extends ApiActionSupport {

	/**
	 * Context
	 */
	@Autowired
	private UserQbpmContext userQbpmContext;

	/**
	 * key でマッチするメタデータを返します。
	 */
	public String get() {
		quserMetadata = userQbpmContext.getMetadata(key);
		return SUCCESS;
	}

	/**
	 * メタデータを登録します。
	 * キーが既存の場合、対象メタデータが更新されます。
	 */
	public String set() {
		// Only set() reads value; get() and remove() use the key alone.
		userQbpmContext.setMetaata(key, value);
		return SUCCESS;
	}

	/**
	 * キーが既存の場合、対象メタデータが削除されます。
	 */
	public String remove() {
		userQbpmContext.removeMetadata(key);
		return SUCCESS;
	}

	/**
	 * get() でセットされます。
	 */
	private QuserMetadataView quserMetadata;

	private String key;
	private String value;

	public QuserMetadataView getQuserMetadata() {
		return quserMetadata;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
