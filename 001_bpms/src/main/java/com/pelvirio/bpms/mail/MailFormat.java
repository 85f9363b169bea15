/*
 * Two mail body formats with fixed int codes: HTML is 1 and PLAIN is 2.
 */
package com.pelvirio.bpms.mail;

/**
 * メールフォーマット
 *
 */
public enum MailFormat {
	/**
	 * HTML形式
	 */
	HTML(1),

	/**
	 * プレーンテキスト形式
	 */
	PLAIN(2);

	private int value;

	private MailFormat(int value) {
		this.value = value;
	}

	public final int toInt() {

		return this.value;
	}

	/**
	 * Any code other than 1 or 2 throws IllegalArgumentException.
	 */
	public static MailFormat fromInt(int value) {

		switch (value) {
		case 1:
			return HTML;

		case 2:
			return PLAIN;

		default:
			throw new IllegalArgumentException("Illegal value " + value);
		}
	}

}
