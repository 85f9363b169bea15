/*
 * Spring bean named dbFileEventHandler that dispatches DbFile entity lifecycle events to
 * registered observers.
 */
package com.pelvirio.bpms.core.model.observer;

import com.pelvirio.bpms.core.model.DbFile;

import org.springframework.stereotype.Component;

@Component("dbFileEventHandler")
public class DbFileEventHandler extends GenericEntityEventHandler<DbFile> {

	public DbFileEventHandler() {
		super(DbFile.class);
	}
}
