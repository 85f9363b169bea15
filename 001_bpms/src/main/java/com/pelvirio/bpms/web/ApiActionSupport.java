/*
 * Base for service-layer actions that resolves every getText overload through the Spring
 * application context's message lookup in the action's locale. Overloads without a default pass
 * the key as the default, so an unknown key renders as the key itself. Overloads taking a
 * ValueStack ignore it and delegate to the plain versions. It also reaches the request's context
 * and current user through the application context.
 */
package com.pelvirio.bpms.web;

import com.google.inject.internal.Lists;
import com.opensymphony.xwork2.util.ValueStack;
import com.pelvirio.bpms.core.QbpmConfiguration;
import com.pelvirio.bpms.core.QbpmContext;
import com.pelvirio.bpms.core.model.Quser;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Service Layer 用。以下の拡張
 * <ol>
 * <li>{@link ApplicationContext} をフィールドに保持</li>
 * <li>メッセージのラッパーメソッド</li>
 * </ol>
 */
public class ApiActionSupport extends com.opensymphony.xwork2.ActionSupport {

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private QbpmConfiguration qbpmConfiguration;

	public static final String NOTMODIFIED = "notmodified";

	public static final String NOTFOUND = "notfound";

	/**
	 * Default action result: does no work and reports success.
	 */
	public String execute() {
		return SUCCESS;
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public QbpmContext getQbpmContext() {
		// Looks the context bean up on each call instead of holding it in a field, so each call
		// gets whatever instance the container supplies at that moment.
		return applicationContext.getBean(QbpmContext.class);
	}

	public QbpmConfiguration getQbpmConfiguration() {
		return qbpmConfiguration;
	}

	public Quser getQuser() {
		return getQbpmContext().getQuser();
	}

	/**
	 * メッセージ取得ラッパー
	 * 
	 * @param aTextName
	 *            テキストのキー
	 * @param defaultValue
	 *            テキストのデフォルト値
	 * @param args
	 *            パラメータ
	 * @return 指示されたキーに一致するメッセージの値
	 */
	public String getText(final String aTextName, final String defaultValue, final List<Object> args) {
		// A null list becomes a null argument array, so the message is resolved without
		// parameters.
		Object[] objects = null;
		if (args != null) {
			objects = args.toArray();
		}
		return applicationContext.getMessage(aTextName, objects, defaultValue, getLocale());
	}

	/**
	 * メッセージ取得ラッパー
	 * 
	 * @param key
	 *            テキストのキー
	 * @param defaultValue
	 *            テキストのデフォルト値
	 * @param args
	 *            パラメータ
	 * @return 指示されたキーに一致するメッセージの値
	 */
	public String getText(String key, String defaultValue, String[] args) {
		return applicationContext.getMessage(key, args, defaultValue, getLocale());
	}

	@Override
	public String getText(String aTextName) {
		// An empty list means no placeholders are filled, and the key doubles as the default text.
		return getText(aTextName, Lists.newArrayList());
	}

	public String getText(String aTextName, String defaultValue) {
		return getText(aTextName, defaultValue, new String[0]);
	}

	public String getText(String aTextName, String defaultValue, String obj) {
		// Wraps the single value as the only argument, filling placeholder {0} in the message
		// pattern.
		return getText(aTextName, defaultValue, new String[] { obj });
	}

	public String getText(String aTextName, List<Object> args) {
		return getText(aTextName, aTextName, args);
	}

	@Override
	public String getText(String key, String[] args) {
		return getText(key, key, args);
	}

	public String getText(String key, String defaultValue, List<Object> args, ValueStack stack) {
		// The value stack is not consulted; arguments come only from the list.
		return getText(key, defaultValue, args);
	}

	public String getText(String key, String defaultValue, String[] args, ValueStack stack) {
		return getText(key, defaultValue, args);
	}

	protected static final int DEFAULT_START = 0;

	protected static final int DEFAULT_LIMIT = 1;
}
