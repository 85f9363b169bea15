/*
 * Holds one mail address with an optional display name and address type, and checks that the
 * address is present and parses as an Internet address. EmailMessage runs this check on its
 * sender, its reply-to and each recipient.
 */
package com.pelvirio.bpms.mail;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.springframework.util.StringUtils;

public class EmailAddress {
	private String emailAddress;
	private String fullName;
	private EmailAddressType addressType;

	public EmailAddress() {
	}

	public EmailAddress(EmailAddressType addressType, String emailAddress) {
		this.addressType = addressType;
		this.emailAddress = emailAddress;
	}

	public EmailAddress(EmailAddressType addressType, String emailAddress, String fullName) {
		this.addressType = addressType;
		this.emailAddress = emailAddress;
		this.fullName = fullName;
	}

	/**
	 * Gives the type in parentheses, then the quoted name, then the address in angle brackets,
	 * leaving out the type and name when they are null; a null address still prints as <null>.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (this.addressType != null) {
			builder.append("(" + this.addressType + ")");
		}
		if (this.fullName != null) {
			builder.append("\"" + fullName + "\"");
		}
		builder.append("<" + emailAddress + ">");
		return builder.toString();
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public EmailAddressType getAddressType() {
		return addressType;
	}

	public void setAddressType(EmailAddressType addressType) {
		this.addressType = addressType;
	}

	/**
	 * @throws AddressException
	 *             if the address is missing or cannot be parsed
	 */
	public void validate() throws AddressException {
		// Null, empty and whitespace-only addresses are rejected here with the same exception type
		// that the parser throws.
		if (!StringUtils.hasText(emailAddress)) {
			throw new AddressException("Email address is missing.", emailAddress);
		}
		// The parsed object is thrown away; only the AddressException raised on bad syntax
		// matters.
		new InternetAddress(emailAddress);
	}
}
