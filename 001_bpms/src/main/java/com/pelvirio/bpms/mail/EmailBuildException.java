/*
 * Checked exception for failures while building a mail, carrying a message key and an optional
 * mail source string.
 */
package com.pelvirio.bpms.mail;

public class EmailBuildException extends Exception {

	public static final String DEFAULT_MESSAGE_KEY = "message.mail.EmailBuildException";

	private String messageKey = DEFAULT_MESSAGE_KEY;

	/**
	 * Stays null unless setMailSource or withMailSource is called.
	 */
	private String mailSource = null;

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getMessageKey() {
		return this.messageKey;
	}

	public EmailBuildException() {
		super();

		setDefaultMessageKey();
	}

	public EmailBuildException(String message, Throwable cause) {
		super(message, cause);

		setDefaultMessageKey();
	}

	public EmailBuildException(String message) {
		super(message);

		setDefaultMessageKey();
	}

	public EmailBuildException(Throwable cause) {
		super(cause);

		setDefaultMessageKey();
	}

	/**
	 * Returns this so the setters can be chained on a throw, as in throw new
	 * EmailBuildException(msg).withMessageKey(key).withMailSource(src).
	 */
	public EmailBuildException withMessageKey(String newMessageKey) {

		setMessageKey(newMessageKey);
		return this;
	}

	public EmailBuildException withMailSource(String newMailSource) {

		setMailSource(newMailSource);
		return this;
	}

	/**
	 * Each constructor calls this, so the key built here replaces the value from the field
	 * initializer.
	 */
	private void setDefaultMessageKey() {

		// getClass() gives the runtime type, so a subclass Foo in this package gets
		// message.mail.com.pelvirio.bpms.mail.Foo.
		this.messageKey = "message.mail." + this.getClass().getName();
	}

	public void setMailSource(String mailSource) {
		this.mailSource = mailSource;
	}

	public String getMailSource() {
		return mailSource;
	}
}
