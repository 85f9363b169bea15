/*
 * Counts usage against a limit within a time window of interval minutes. Each check first restarts
 * the window when it has expired, then throws OverQuotaException if the addition would pass the
 * limit; checkAndUpdate also adds it.
 */
package com.pelvirio.bpms.core.service;

import com.pelvirio.bpms.core.license.OverQuotaException;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuotaService {

	private static final Logger log = LoggerFactory.getLogger( QuotaService.class );

	private long start = System.currentTimeMillis();

	private int limit = Integer.MAX_VALUE;

	private int current = 0;

	/**
	 * Minutes; check multiplies by 60 * 1000, so 60 gives 3,600,000 ms.
	 */
	private long interval = 60; // 1 hour

	public synchronized void checkAndUpdate( int addition ) throws OverQuotaException {
		check( addition );
		current = (int) Math.min( (long) current + addition, (long) limit );
	}

	public synchronized void check( int addition ) throws OverQuotaException {
		if ( System.currentTimeMillis() > this.start + this.interval * 60 * 1000 ) {
			reset();
		}
		// Summing as long keeps the test from wrapping, e.g. current 2,147,483,600 plus 100
		// against Integer.MAX_VALUE throws instead of going negative.
		if ( (long) current + addition > (long) limit ) {
			log.warn( String.format( "Over Quota: current=%d addition=%d limit=%d reset=%s", current, addition, limit, new Date( start + interval * 60 * 1000 ).toString() ) );

			throw new OverQuotaException();
		}
	}

	/**
	 * Restarts the window at now with a zero count; check calls it while holding the lock.
	 */
	public void reset() {
		log.info( "reset quota" );
		this.start = System.currentTimeMillis();
		this.current = 0;
	}

	public void setLimit( int limit ) {
		this.limit = limit;
	}

	public void setInterval( long interval ) {
		this.interval = interval;
	}

	void setStart( long start ) {
		this.start = start;
	}

	public int getLimit() {
		return this.limit;
	}

	public long getInterval() {
		return this.interval;
	}
}
