/*
 * Holds a snapshot of license limits and current usage, stamped with its creation time. Helpers
 * report near-expiry and unlimited counts, and toString gives a compact one-line summary.
 */
package com.pelvirio.bpms.core.license;

import java.util.Date;

public class LicenseMessage {
	private long createTime;
	private Date expirationDate;
	private int currentInstanceLimit;
	private int nextInstanceLimit;
	private int currentInstances;
	private int currentUserLimit;
	private int nextUserLimit;
	private int currentUsers;
	private String idParam;

	public LicenseMessage(Date expirationDate, int currentInstanceLimit,
			int nextInstanceLimit, int currentInstances, int currentUserLimit,
			int nextUserLimit, int currentUsers, String idParam) {
		// Captured once at construction, not when getters are called.
		this.createTime = System.currentTimeMillis();
		this.expirationDate = expirationDate;
		this.currentInstanceLimit = currentInstanceLimit;
		this.nextInstanceLimit = nextInstanceLimit;
		this.currentInstances = currentInstances;
		this.currentUserLimit = currentUserLimit;
		this.nextUserLimit = nextUserLimit;
		this.currentUsers = currentUsers;
		this.idParam = idParam;
	}

	/**
	 * Ten days: 10 × 24 × 60 × 60 × 1000 = 864,000,000 ms.
	 */
	private static final long NEAR_LIMIT_INTERVAL_MILLIS = 10L * 24L * 60L * 60L * 1000L;

	public boolean isNearExpiration() {
		// With no expiration date the license never counts as near expiry.
		if (expirationDate == null) {
			return false;

		} else {
			// A date already in the past gives a negative difference, so it also counts as near; a
			// date exactly ten days away does not.
			if (expirationDate.getTime() - System.currentTimeMillis() < NEAR_LIMIT_INTERVAL_MILLIS) {
				return true;
			} else {
				return false;
			}
		}
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public int getCurrentInstanceLimit() {
		return currentInstanceLimit;
	}

	public int getNextInstanceLimit() {
		return nextInstanceLimit;
	}

	public int getCurrentInstances() {
		return currentInstances;
	}

	public int getCurrentUserLimit() {
		return currentUserLimit;
	}

	public int getNextUserLimit() {
		return nextUserLimit;
	}

	public int getCurrentUsers() {
		return currentUsers;
	}

	public boolean isInstanceInfinity() {
		// Integer.MAX_VALUE is the sentinel for an unlimited count, here and in isUserUnlimited.
		if (currentInstanceLimit == Integer.MAX_VALUE) {
			return true;
		}
		return false;

	}

	public boolean isUserUnlimited() {
		if (currentUserLimit == Integer.MAX_VALUE) {
			return true;
		}
		return false;
	}

	public String getIdParam() {
		return idParam;
	}

	public long getCreateTime() {
		return createTime;
	}

	@Override
	public String toString() {
		// Users print with the suffix u and instances with p; %tF renders the expiration as
		// yyyy-MM-dd.
		return String.format("active[%du %dp], limit[%du %dp %tF], next[%du %dp], keys[%s]",
				currentUsers, currentInstances, currentUserLimit, currentInstanceLimit, expirationDate,
				nextUserLimit, nextInstanceLimit, idParam);
	}

}
