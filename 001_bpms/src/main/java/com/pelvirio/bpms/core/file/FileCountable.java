/*
 * Contract for holders of a file counter that can be rebuilt from storage.
 */
package com.pelvirio.bpms.core.file;

public interface FileCountable {

	public void refreshFileCount();
	public FileCounter getFileCounter();
	
}
