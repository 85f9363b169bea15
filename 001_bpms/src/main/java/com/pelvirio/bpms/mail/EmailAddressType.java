/*
 * Maps the three recipient kinds to the fixed ints 1, 2 and 3 and back; fromInt scans values() and
 * throws IllegalArgumentException for any other int.
 */
package com.pelvirio.bpms.mail;

public enum EmailAddressType {

	To(1), Cc(2), Bcc(3);

	private int id;

	private EmailAddressType(int id) {
		this.id = id;
	}

	public int toInt() {
		return id;
	}

	public static EmailAddressType fromInt(int value) {
		for (EmailAddressType type : EmailAddressType.values()){
			if (type.id == value){
				return type;
			}
		}
		throw new IllegalArgumentException("Value " + value + " is not a valid EmailAddressType.");
	}

}
