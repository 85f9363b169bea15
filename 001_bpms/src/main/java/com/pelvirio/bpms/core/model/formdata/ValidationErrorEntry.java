/*
 * Holds one validation error as a message key and its arguments, plus an optional position of the
 * form "[row,col]". It renders the message through either a Spring MessageSource or an XWork
 * TextProvider, and appends the position when one is set.
 */
package com.pelvirio.bpms.core.model.formdata;

import com.opensymphony.xwork2.TextProvider;

import java.util.Locale;

import org.springframework.context.MessageSource;

/**
 * 入力されたFormDataの検証結果のエントリ
 * 
 */
public class ValidationErrorEntry {
	private String messageKey;
	private String[] messageArgs;
	private String position;

	public ValidationErrorEntry(String messageKey, String... messageArgs) {
		this.messageKey = messageKey;
		this.messageArgs = messageArgs;
	}

	/**
	 * エラーの配列の先頭に名前を挿入する。
	 * 
	 * @param name
	 */
	public void insertName(String name) {
		// Arguments {"10"} become {name, "10"}, so the message pattern must expect the name as its
		// first argument.
		String[] newArgs = new String[messageArgs.length + 1];
		newArgs[0] = name;
		System.arraycopy(messageArgs, 0, newArgs, 1, messageArgs.length);
		messageArgs = newArgs;
	}

	/**
	 * エラーの文字列を取得<br/>
	 * 位置情報が存在する場合は含んで返す
	 */
	public String getText(MessageSource messageSource, Locale locale) {
		return appendPosition(messageSource.getMessage(messageKey, messageArgs, locale));
	}

	public String getText(TextProvider provider) {
		return appendPosition(provider.getText(messageKey, messageArgs));
	}

	private String appendPosition(String text) {
		if (position != null) {
			// String.valueOf turns a null message into "null" before the position is appended.
			return new StringBuilder(String.valueOf(text)).append(position).toString();
		}
		return text;
	}

	/**
	 * @return the messageKey
	 */
	public String getMessageKey() {
		return messageKey;
	}

	/**
	 * @return the messageArgs
	 */
	public String[] getMessageArgs() {
		return messageArgs;
	}

	public void setPosition(int row, int col) {
		// setPosition(3, 5) gives "[3,5]", which is appended to the message text with no
		// separator.
		position = new StringBuilder("[").append(row).append(",").append(col).append("]").toString();
	}

	public String getPosition() {
		return position;
	}
}
