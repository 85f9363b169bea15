/*
 * Synchronized running total of file count and byte size. Each add also feeds an optional parent
 * counter, so a repository's counter keeps the manager's total current.
 */
package com.pelvirio.bpms.core.file;

public class FileCounter {

	private int count = 0;
	private long size = 0;
	private FileCounter parent;

	public FileCounter() {}
	
	public FileCounter(FileCounter parent) {
		this.parent = parent;
	}
	
	/**
	 * Clears only this counter; the parent keeps whatever this counter had added to it.
	 */
	public synchronized void reset() {
		this.count = 0;
		this.size = 0;
	}
	
	public synchronized void add(int addCount, long addSize) {
		this.count += addCount;
		this.size += addSize;
		
		if(parent!=null) {
			this.parent.add(addCount, addSize);
		}
	}

	public int getCount() {
		return this.count;
	}
	
	public long getSize() {
		return this.size;
	}
	
	@Override
	public String toString() {
		return new StringBuilder()
			.append("[count:").append(this.count)
			.append(" size:").append(this.size)
			.append("]")
			.toString();
	}
}
