package com.pelvirio.bpms.util;

/**
 * A single cached value. Subclasses fill data, and set the expiration date, in update(), which
 * get() runs when the value was never loaded, was invalidated, or has expired.
 */
public abstract class SimpleCache<T> {

	protected T data;

	/**
	 * Milliseconds since the epoch; the value is stale from this instant on.
	 */
	private long expirationDate;

	private boolean valid = false;

	public abstract void update();

	public synchronized T get() {
		if (!valid || System.currentTimeMillis() >= expirationDate) {
			update();
			// Set only after update returns, so a failed update is retried on the next get.
			valid = true;
		}
		return data;
	}

	/**
	 * The next get reloads the value.
	 */
	public synchronized void invalidate() {
		valid = false;
	}

	public synchronized long getExpirationDate() {
		return expirationDate;
	}

	public synchronized void setExpirationDate(long expirationDate) {
		this.expirationDate = expirationDate;
	}
}
